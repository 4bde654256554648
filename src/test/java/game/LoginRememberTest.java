/*
 * Runs a standalone check of the remember-account login preference from main, stopping with
 * AssertionError at the first failed require. It first builds the real login panel reflectively.
 * Then, in a fresh temporary directory, it checks legacy-record migration, a save racing against
 * unchecking, and the main flow. That flow covers default state, mouse handling, the rule that
 * only opcode 1 with success saves the captured account, isolation by profile, host and port,
 * restore on restart, and passwords never reaching preference files. Saves run on LoginRemember's
 * WORKER, so idle is called before each store read and once more before the directory is deleted.
 */
package game;

import app.ui.RootPane;
import app.ui.TextInput;
import app.ui.Widget;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LoginRememberTest {
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
    /**
     * Builds the panel the way the application does, through reflection, using a GameApplet whose
     * host is on the reserved .invalid domain and a null RootPane. It then reads the private frame
     * field to check that attaching grew it to height 165 at y 118 with a single checkbox.
     */
    private static void nativeInitialization() throws Exception {
        GameApplet applet = new GameApplet(); applet.host = "login-initialization.invalid";
        Class panel = Class.forName("app.control.GameController");
        Object owner = panel.getConstructor(new Class[] { GameApplet.class, RootPane.class }).newInstance(new Object[] { applet, null });
        Class mutable = Class.forName("app.ui.panel.LoginPanel");
        Object panelInstance = mutable.getConstructor(new Class[] { panel }).newInstance(new Object[] { owner });
        ((java.awt.Component)panelInstance).setBounds(0, 0, 600, 400);
        mutable.getMethod("build", new Class[0]).invoke(panelInstance, new Object[0]);
        java.lang.reflect.Field field = mutable.getDeclaredField("frame"); field.setAccessible(true);
        Widget fullPanel = (Widget) field.get(panelInstance); require(fullPanel.getHeight()==165 && fullPanel.getY()==118, "actual native initialization attaches account preference");
        int checks=0; String label=""; for(java.awt.Component child: fullPanel.getComponents()) if(child instanceof LoginRemember.Check){checks++; label=((LoginRemember.Check)child).label;}
        require(checks==1 && "记住账号".equals(label), "actual native login contains only remember-account");
        java.lang.reflect.Field states = LoginRemember.class.getDeclaredField("STATES"); states.setAccessible(true);
        // STATES maps each panel to a WeakReference of its State. The test dereferences that
        // reference directly, which works because panelInstance is still strongly held here.
        java.util.Map<?,?> registry = (java.util.Map<?,?>) states.get(null); LoginRemember.State browsedState = (LoginRemember.State)((java.lang.ref.WeakReference<?>) registry.get(panelInstance)).get();
        // A second install must not grow the frame again; if it did, the height would rise above
        // 165.
        require(browsedState.store != null, "actual controller reflection resolves endpoint and storage"); LoginRemember.install(panelInstance); require(fullPanel.getHeight()==165, "install idempotent");
    }
    /**
     * Barrier before reading the store. It waits up to 20 seconds for a no-op submitted to WORKER,
     * then for an empty task on the AWT event queue, relying on saves queued earlier, and any UI
     * work they post, to finish before those no-ops do.
     */
    private static void idle() throws Exception {
        java.lang.reflect.Field workerField=LoginRemember.class.getDeclaredField("WORKER");
        workerField.setAccessible(true);
        ((java.util.concurrent.ExecutorService)workerField.get(null)).submit(new Runnable(){public void run(){}}).get(20,java.util.concurrent.TimeUnit.SECONDS);
        EventQueue.invokeAndWait(new Runnable(){public void run(){}});
    }
    /**
     * Store that blocks inside writeIfUnchanged. The entered latch opens as soon as a write
     * starts, and the write then waits up to three seconds for release. On timeout or interrupt it
     * fails with IOException, which gives raceCheck a window to act while a save is in progress.
     */
    private static final class DelayedStore extends LoginRememberStore {
        final java.util.concurrent.CountDownLatch entered=new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch release=new java.util.concurrent.CountDownLatch(1);
        DelayedStore(File directory,String profile) throws Exception{super(directory,profile,"example.invalid",12345);}
        @Override
        public boolean writeIfUnchanged(java.util.Properties properties,String expectedFingerprint) throws IOException {entered.countDown(); try{if(!release.await(3,java.util.concurrent.TimeUnit.SECONDS))throw new IOException("test gate timeout");}catch(InterruptedException interrupted){Thread.currentThread().interrupt(); throw new IOException("test interrupted");}return super.writeIfUnchanged(properties,expectedFingerprint);}    }
    /**
     * Sends a press and then a release at (x, 5) with the given button straight to
     * processMouseEvent, without going through the event queue, so the checkbox state changes
     * before this method returns.
     */
    private static void click(LoginRemember.Check box,int x,int button){box.processMouseEvent(new MouseEvent(box,MouseEvent.MOUSE_PRESSED,1,0,x,5,1,false,button));box.processMouseEvent(new MouseEvent(box,MouseEvent.MOUSE_RELEASED,2,0,x,5,1,false,button));}
    /**
     * Builds a 264x145 frame at (80,60) with two text inputs and a widget at y 120, attaches
     * LoginRemember to it, and checks the layout. Growing the frame by 20 to a height of 165 keeps
     * it centered by moving its top from 60 to 50 and the bottom widget from 120 to 140, while the
     * inputs stay at y 44 and 75.
     */
    private static LoginRemember.State attach(Object owner, LoginRememberStore store) {
        Widget frame = new Widget(); frame.setBounds(80,60,264,145);
        TextInput[] originalInputs=new TextInput[]{new TextInput(),new TextInput()}; originalInputs[0].setBounds(105,44,80,14); originalInputs[1].setBounds(105,75,80,14); originalInputs[1].setMaskChar('*');
        frame.setUserData(originalInputs); frame.add(originalInputs[0]); frame.add(originalInputs[1]);
        Widget native49=new Widget(); native49.setBounds(14,120,44,19); frame.add(native49);
        LoginRemember.State state=LoginRemember.attach(owner,frame,originalInputs,store);
        require(frame.getHeight()==165&&frame.getY()==50&&native49.getY()==140,"native panel expands and stays centered");
        require(frame.getUserData()==originalInputs&&originalInputs[0].getY()==44&&originalInputs[1].getY()==75,"native input metadata and positions preserved");
        // Integer centering: for a checkbox 100 wide, the expected x is (264 - 100) / 2 = 82.
        require(state.account.getX()==(frame.getWidth()-state.account.getWidth())/2,"single checkbox horizontally centered");
        int checks=0; for(java.awt.Component c:frame.getComponents()) if(c instanceof LoginRemember.Check) checks++;
        require(checks==1,"only one login preference is visible");
        // Checks only the direct children of the frame, against the grown 264x165 size.
        for(java.awt.Component descendant:frame.getComponents()) require(descendant.getX()>=0&&descendant.getY()>=0&&descendant.getX()+descendant.getWidth()<=264&&descendant.getY()+descendant.getHeight()<=165,"children within frame");
        // The checkbox must start below the password input, whose bottom edge is 75 + 14 = 89. The
        // status line must end before 139, just above the moved widget at 140.
        require(state.account.getY()>originalInputs[1].getY()+originalInputs[1].getHeight()&&state.status.getY()+state.status.getHeight()<139,"footer gaps"); return state;
    }
    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. Anything still
     * present after delete aborts with IOException.
     */
    private static void delete(File directory)throws IOException{if(directory.isDirectory()){File[] children=directory.listFiles();if(children!=null)for(File child:children)delete(child);}if(directory.exists()&&!directory.delete())throw new IOException("test cleanup failed");}
    /**
     * Decodes each byte as one ISO-8859-1 character, so any file content can be searched as text.
     * Only the directory's direct files are scanned, and a leftover .bak or .tmp file fails the
     * check.
     */
    private static String recordFiles(File directory)throws Exception{StringBuffer all=new StringBuffer();File[] children=directory.listFiles();if(children==null)return"";for(File child:children)if(!child.isDirectory()){FileInputStream in=new FileInputStream(child);ByteArrayOutputStream out=new ByteArrayOutputStream();try{int value;while((value=in.read())!=-1)out.write(value);}finally{in.close();}all.append(new String(out.toByteArray(),"ISO-8859-1"));require(!child.getName().endsWith(".bak")&&!child.getName().endsWith(".tmp"),"no stale preference backup");}return all.toString();}
    private static void migrationChecks(File directory)throws Exception{LoginRememberStore store=new LoginRememberStore(directory,"legacy","example.invalid",12345);java.util.Properties old=new java.util.Properties();old.setProperty("account","legacy_user");old.setProperty("remember.account","true");old.setProperty("remember.password","true");old.setProperty("password.dpapi","fictional-old-ciphertext");store.write(old);java.lang.reflect.Field fileField=LoginRememberStore.class.getDeclaredField("file");fileField.setAccessible(true);File file=(File)fileField.get(store);java.util.Properties raw=store.read();raw.remove("format");raw.setProperty("remember.password","true");raw.setProperty("password.dpapi","fictional-old-ciphertext");FileOutputStream protectedOnly=new FileOutputStream(file);try{raw.store(protectedOnly,"legacy");}finally{protectedOnly.close();}new LoginRememberStore(directory,"directory-scrub","another.invalid",23456);require(store.read().getProperty("password.dpapi")==null,"startup clears legacy passwords for inactive endpoint profiles");TextInput[] inputs=new TextInput[]{new TextInput(),new TextInput()};Widget frame=new Widget();frame.setBounds(0,0,264,145);frame.setUserData(inputs);frame.add(inputs[0]);frame.add(inputs[1]);LoginRemember.State migrated=LoginRemember.attach(new Object(),frame,inputs,store);java.util.Properties current=store.read();require(migrated.account.selected&&"legacy_user".equals(inputs[0].getText()),"legacy account retained");require(inputs[1].getText().length()==0&&current.getProperty("remember.password")==null&&current.getProperty("password.dpapi")==null,"legacy password data removed");require(!recordFiles(directory).contains("fictional-old-ciphertext"),"retired ciphertext removed from preference files");LoginRememberStore malformedStore=new LoginRememberStore(directory,"malformed","example.invalid",12345);java.lang.reflect.Field malformedFileField=LoginRememberStore.class.getDeclaredField("file");malformedFileField.setAccessible(true);File malformed=(File)malformedFileField.get(malformedStore);malformed.getParentFile().mkdirs();FileOutputStream badRecord=new FileOutputStream(malformed);try{badRecord.write("account=\\uZZZZ\npassword.dpapi=old".getBytes("US-ASCII"));}finally{badRecord.close();}LoginRemember.State degraded=attach(new Object(),malformedStore);require(!degraded.account.selected&&degraded.inputs[0].getText().length()==0&&degraded.inputs[1].getText().length()==0,"malformed legacy record becomes an empty account-only record");require(!recordFiles(directory).contains("password.dpapi"),"malformed legacy secret marker removed");}
    /**
     * Checks the box, fills both inputs, captures them and sends opcode 1 with success, which
     * starts a save that DelayedStore holds inside its write. The box is unchecked while that
     * write waits, then the write is released. After idle the store must have no account, so
     * unchecking overrides the queued save, and the password must never appear in the files.
     */
    private static void raceCheck(File directory)throws Exception{DelayedStore store=new DelayedStore(directory,"race-save");Object owner=new Object();LoginRemember.State state=attach(owner,store);click(state.account,40,MouseEvent.BUTTON1);state.inputs[0].setText("race_user");state.inputs[1].setText("never-store-race-secret");LoginRemember.capture(owner);LoginRemember.received(owner,1,true);require(store.entered.await(2,java.util.concurrent.TimeUnit.SECONDS),"authenticated account save reaches controlled writer");click(state.account,40,MouseEvent.BUTTON1);store.release.countDown();idle();require(store.read().getProperty("account")==null,"unchecking defeats queued account save");require(!recordFiles(directory).contains("never-store-race-secret"),"password is absent during account save race");}
    /**
     * Order matters here. A failed login (opcode 2, false) and a successful non-login opcode (5,
     * true) must both leave the store empty, and the later received(owner, 1, true) then saves the
     * values captured before the opcode 5 step without a new capture. Stores that differ only in
     * profile, host or port must read empty. A fresh attach must restore the account with an empty
     * password, and the changePassword action must not add password data. The finally block calls
     * idle before deleting, so pending saves finish first.
     */
    public static void main(String[] args)throws Exception{nativeInitialization();File directory=File.createTempFile("anying-login-test-","");require(directory.delete()&&directory.mkdir(),"isolated directory");try{migrationChecks(directory);raceCheck(directory);LoginRememberStore store=new LoginRememberStore(directory,"local-development","127.0.0.1",12345);Object owner=new Object();LoginRemember.State state=attach(owner,store);require(!state.account.selected,"defaults unchecked");state.account.setEnabled(false);click(state.account,4,MouseEvent.BUTTON1);require(!state.account.selected,"disabled control ignored");state.account.setEnabled(true);click(state.account,45,MouseEvent.BUTTON3);require(!state.account.selected,"right click ignored");click(state.account,45,MouseEvent.BUTTON1);require(state.account.selected,"label click selects account preference");state.inputs[0].setText("fictional_user");state.inputs[1].setText("fictional-Pass-17");LoginRemember.capture(owner);LoginRemember.received(owner,2,false);idle();require(store.read().getProperty("account")==null,"failed login never saves account");require(!recordFiles(directory).contains("fictional-Pass-17"),"failed login never persists password");LoginRemember.capture(owner);LoginRemember.received(owner,5,true);idle();require(store.read().getProperty("account")==null,"other opcodes do not authorize saving");LoginRemember.received(owner,1,true);idle();java.util.Properties saved=store.read();require("fictional_user".equals(saved.getProperty("account"))&&"true".equals(saved.getProperty("remember.account")),"authenticated account is saved");require(saved.getProperty("remember.password")==null&&saved.getProperty("password.dpapi")==null,"password preference fields never exist");require(state.inputs[1].getText().length()==0&&!recordFiles(directory).contains("fictional-Pass-17"),"successful login clears live password and never stores it");LoginRememberStore production=new LoginRememberStore(directory,"production","127.0.0.1",12345),serverChanged=new LoginRememberStore(directory,"local-development","example.invalid",12345),portChanged=new LoginRememberStore(directory,"local-development","127.0.0.1",12346);require(production.read().isEmpty()&&serverChanged.read().isEmpty()&&portChanged.read().isEmpty(),"environment host port isolated");LoginRemember.State restored=attach(new Object(),store);require(restored.account.selected&&"fictional_user".equals(restored.inputs[0].getText()),"restart restores account");require(restored.inputs[1].getText().length()==0,"restart leaves password empty");click(restored.account,4,MouseEvent.BUTTON1);require(store.read().getProperty("account")==null&&!restored.account.selected,"unchecking clears remembered account");LoginRemember.action(owner,new ActionEvent(owner,1001,"changePassword"));require(!recordFiles(directory).contains("password.dpapi"),"change-password hook cannot reintroduce password storage");System.out.println("LoginRememberTest passed: one centered account checkbox, auth gate, endpoint isolation, cancellation, legacy password purge, password never persisted");}finally{idle();delete(directory);}}}
