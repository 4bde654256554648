package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

/**
 * The strip at the top of the scene: the map name and the player's cell. It shares the chat
 * channels of the chat window, so scene code can write into them through it.
 */
public final class SceneHeader extends Widget {

    private final ChatPanel chat;
    private String mapName = "";
    private int cellX;
    private int cellY;
    private int fightMode;

    SceneHeader(ChatPanel chat) {
        this.chat = chat;
        this.setSize(200, 16);
    }

    public final void setMapName(String mapName) {
        this.mapName = mapName == null ? "" : mapName;
        this.repaint();
    }

    public final void setCoordinates(int cellX, int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.repaint();
    }

    private static final String[] FIGHT_MODES = {"和平模式", "公会模式", "PK模式"};

    /** The attack mode: 0 peace, 1 guild, 2 PK. */
    public final void setFightMode(int fightMode) {
        this.fightMode = fightMode;
        this.repaint();
    }

    public final ChannelManager getChannels() {
        return this.chat.getChannels();
    }

    public final void paintTo(RenderCanvas canvas) {
        String text = this.mapName + " (" + this.cellX + "," + this.cellY + ") " + (this.fightMode >= 0 && this.fightMode < FIGHT_MODES.length ? FIGHT_MODES[this.fightMode] : "");
        canvas.drawString(text, (this.getWidth() - TextLabel.measureText(text)) / 2, 2, 0xFFFFFFFF);
        super.paintTo(canvas);
    }
}
