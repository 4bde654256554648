/*
 * Reads the fields in a fixed order and throws IllegalArgumentException on any breach of the phase
 * rules, so a returned Data always matches them.
 */
package game;

import app.util.PacketBuffer;

/** Decodes a jar-opening message: phase, native preview/result item records and a fixed 4000 ms duration. */
public final class JarClient {

    public static final class Data {
        public int nonce;
        public int phase;
        public String message;
        public int duration;
        public Object[] previews;
        public Object result;
    }

    private JarClient() {
    }

    public static Data read(Object source) {
        PacketBuffer p = (PacketBuffer) source;
        Data data = new Data();
        data.nonce = p.readInt();
        data.phase = p.readInt();
        data.message = p.readString();
        data.duration = p.readInt();
        int previews = p.readInt();
        // The phase must be 1 to 3 and the preview count 0 to 160. Phase 1 also needs at least one
        // preview and a nonzero nonce, so phase 1 with zero previews throws before any item is
        // read.
        if (data.phase < 1 || data.phase > 3 || data.duration != 4000
                || previews < 0 || previews > 160
                || (data.phase == 1 && (previews == 0 || data.nonce == 0))) {
            throw new IllegalArgumentException("开罐消息无效");
        }
        data.previews = new Object[previews];
        for (int i = 0; i < previews; i++) {
            data.previews[i] = RewardClient.readNativeItem(p);
        }
        int results = p.readInt();
        // Phase 2 needs exactly one result, while phases 1 and 3 need none.
        if (results < 0 || results > 1
                || (data.phase == 2 && results != 1)
                || (data.phase != 2 && results != 0)) {
            throw new IllegalArgumentException("开罐结果无效");
        }
        if (results == 1) {
            data.result = RewardClient.readNativeItem(p);
        }
        // Leftover bytes reject the whole message even when every field is valid.
        if (p.remaining() != 0) {
            throw new IllegalArgumentException("开罐消息多余数据");
        }
        return data;
    }
}
