/*
 * Keeps per-owner mail state on the client and fills it from mail packets. handle decodes list,
 * detail and result packets in the 1928..1933 opcode range, updates that owner's State, then
 * pushes the unread count to MailNavigation and asks MailPanel to refresh. The request methods
 * build outgoing packets and pass them to PetClient.sendPacket, while the accessors read the same
 * State. State is created lazily for each owner in a synchronized WeakHashMap, so an entry lasts
 * only while its owner is strongly reachable elsewhere.
 */
package game;

import app.util.PacketBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MailClient {
    public static class MailSummary { public int id,type,createdAtSeconds,expiresAtSeconds; public String sender,subject; public boolean read,hasAttachments; }
    public static final class Attachment { public int goodsId,amount; public String name; }
    /**
     * Filled only from a DETAIL packet. Attachments keep the order in which they were sent.
     */
    public static final class MailDetail extends MailSummary { public String body; public int money,treasure; public final List attachments=new ArrayList(); public boolean claimed; }
    public static final String MARKER="ANYING_ACCOUNT_MAIL_PROTOCOL_1928_1933_V1";
    public static final String READ_STATE_MARKER="ANYING_MAIL_READ_STATE_SYNC_V2";
    public static final String MODE_MARKER="ANYING_MAIL_RECEIVE_ONLY_V3";
    public static final int LIST=1928,DETAIL=1929,RESERVED_PLAYER_SEND=1930,CLAIM=1931,DELETE=1932,RESULT=1933;

    /**
     * Starts with the immutable empty list. A LIST packet replaces it with a new ArrayList, and
     * markRead later flips read flags on the summaries inside it. unread is set by LIST and RESULT
     * and decremented by markRead.
     */
    private static final class State { List mails=Collections.EMPTY_LIST; MailDetail detail; int unread; String lastCode="",lastMessage=""; }
    private static final Map STATES=Collections.synchronizedMap(new WeakHashMap());
    private MailClient(){}

    public static boolean handle(Object owner,int opcode,Object buffer){
        // Opcodes outside the range return false and touch no state. Every opcode inside it
        // returns true, including CLAIM, DELETE and RESERVED_PLAYER_SEND, which only trigger the
        // refresh below, and including packets whose decoding throws.
        if(opcode<1928||opcode>1933)return false;
        // A non-PacketBuffer argument or a short packet throws into the catch, which only prints
        // the trace. Any state already assigned before the failure is kept, and the refresh is
        // skipped.
        try{State state=state(owner);PacketBuffer input=(PacketBuffer)buffer;
            // The count is one unsigned byte, so a list holds at most 255 mails. unread is
            // recounted from the read flags: for example, three summaries with flags 1, 0, 0 give
            // 2.
            if(opcode==LIST){int count=input.readUnsignedByte();ArrayList result=new ArrayList(count);int unread=0;for(int index=0;index<count;index++){MailSummary mail=new MailSummary();mail.id=input.readInt();mail.type=input.readUnsignedByte();mail.sender=input.readString();mail.subject=input.readString();mail.read=input.readUnsignedByte()!=0;mail.hasAttachments=input.readUnsignedByte()!=0;if(!mail.read)unread++;mail.createdAtSeconds=input.readInt();mail.expiresAtSeconds=input.readInt();result.add(mail);}state.mails=result;state.unread=unread;}
            else if(opcode==DETAIL){MailDetail detail=new MailDetail();detail.id=input.readInt();detail.type=input.readUnsignedByte();detail.sender=input.readString();detail.subject=input.readString();detail.body=input.readString();detail.money=input.readInt();detail.treasure=input.readInt();int count=input.readUnsignedByte();for(int index=0;index<count;index++){Attachment attachment=new Attachment();attachment.goodsId=input.readInt();attachment.amount=input.readInt();attachment.name=input.readString();detail.attachments.add(attachment);}detail.claimed=input.readUnsignedByte()!=0;state.detail=detail;markRead(state,detail.id);}
            else if(opcode==RESULT){boolean success=input.readUnsignedByte()!=0;String code=input.readString(),message=input.readString();int unread=input.readShort();state.unread=unread;state.lastCode=code;state.lastMessage=message;if(message.length()>0)showMessage(owner,message,success?0xFF00FF00:0xffff0000);}
            // Runs after every decoded in-range opcode. By this point a DETAIL has marked its mail
            // read through markRead, and a RESULT has replaced unread with the server's signed
            // 16-bit count, so the badge and the panel both see the final value.
            MailNavigation.updateUnread(owner,state.unread);MailPanel.dataChanged(owner);}catch(Throwable throwable){throwable.printStackTrace();}return true;
    }
    /**
     * claimAll and deleteRead reuse claim and delete with id 0. claim and delete also append a
     * fresh requestId, and requestList sends no body. mails returns a new list, but the
     * MailSummary objects in it are the same ones held in State.
     */
    public static void requestList(Object owner){PetClient.sendPacket(owner,LIST,null);}    public static void requestDetail(Object owner,int id){PacketBuffer buffer=new PacketBuffer();buffer.writeInt(id);PetClient.sendPacket(owner,DETAIL,buffer);}    public static void claim(Object owner,int id){PacketBuffer buffer=new PacketBuffer();buffer.writeInt(id);buffer.writeString(requestId());PetClient.sendPacket(owner,CLAIM,buffer);}    public static void claimAll(Object owner){claim(owner,0);}    public static void delete(Object owner,int id){PacketBuffer buffer=new PacketBuffer();buffer.writeInt(id);buffer.writeString(requestId());PetClient.sendPacket(owner,DELETE,buffer);}    public static void deleteRead(Object owner){delete(owner,0);}    public static List mails(Object owner){return new ArrayList(state(owner).mails);}    public static MailDetail detail(Object owner){return state(owner).detail;}    public static int unread(Object owner){return state(owner).unread;}
    /**
     * markRead stops at the first matching unread summary and never takes unread below zero.
     * requestId joins the current time in hex, a dash, and the hex bit pattern of a random double.
     */
    private static void markRead(State state,int mailId){for(int index=0;index<state.mails.size();index++){MailSummary mail=(MailSummary)state.mails.get(index);if(mail.id==mailId&&!mail.read){mail.read=true;if(state.unread>0)state.unread--;return;}}}    private static State state(Object owner){State state=(State)STATES.get(owner);if(state==null){state=new State();STATES.put(owner,state);}return state;}    private static String requestId(){return Long.toHexString(System.currentTimeMillis())+"-"+Long.toHexString(Double.doubleToLongBits(Math.random()));}
    // Shows a colored message through the owner's HUD, looked up reflectively.
    private static void showMessage(Object owner,String text,int color){try{Object hud=owner.getClass().getMethod("getNotifier").invoke(owner);hud.getClass().getMethod("show",new Class[]{String.class,Integer.TYPE}).invoke(hud,new Object[]{text,new Integer(color)});}catch(Throwable ignored){}}
}
