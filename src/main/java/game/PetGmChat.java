/*
 * Intercepts chat sends that start with one of two add-pet command prefixes, parses a pet name and
 * level, passes them to PetClient.adminAddPet and then empties the chat box. The chat input is
 * found by reflection on the root object and is read and cleared through its public getText and
 * setText methods. A true result means the event was consumed. Any other text, bad syntax or
 * failure returns false and leaves the typed text in place.
 */
package game;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class PetGmChat {
    private PetGmChat() {
    }

    public static boolean handle(Object root, ActionEvent event) {
        if (root == null || event == null || !"sendChat".equals(event.getActionCommand())) {
            return false;
        }
        try {
            Object chat = field(root, "input");
            String text = (String) invoke(chat, "getText");
            if (text == null) {
                return false;
            }
            text = text.trim();
            String prefix;
            if (text.startsWith("/addpet ")) {
                prefix = "/addpet ";
            } else if (text.startsWith("/\u52a0\u5ba0\u7269 ")) {
                prefix = "/\u52a0\u5ba0\u7269 ";
            } else {
                return false;
            }
            // The last space splits the name from the level, so names may contain spaces: "/addpet
            // Fire Fox 10" gives args "Fire Fox 10", name "Fire Fox" and level 10.
            String args = text.substring(prefix.length()).trim();
            int space = args.lastIndexOf(' ');
            // A lone token such as "10" has no space (lastIndexOf gives -1), so it is rejected.
            if (space <= 0) {
                return false;
            }
            String name = args.substring(0, space).trim();
            // A non-numeric level throws NumberFormatException, which is caught below, so the
            // method returns false without clearing the input.
            int level = Integer.parseInt(args.substring(space + 1).trim());
            PetClient.adminAddPet(field(root, "root"), name, level);
            invoke(chat, "setText", new Class[]{String.class}, new Object[]{""});
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField only sees fields declared directly on
     * one class.
     */
    private static Object field(Object object, String name) throws Exception {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(Object object, String name) throws Exception {
        Method method = object.getClass().getMethod(name);
        return method.invoke(object);
    }

    private static void invoke(Object object, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = object.getClass().getMethod(name, types);
        method.invoke(object, args);
    }
}
