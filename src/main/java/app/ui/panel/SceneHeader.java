package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import game.RiftProgressClient;

/**
 * The strip at the top of the scene: the map name and the player's cell. It shares the chat
 * channels of the chat window, so scene code can write into them through it. The title is
 * "name-坐标[X=x;Y=y]", centred on x 125; in the shadow rift RiftProgressClient puts the run label
 * in place of the name.
 */
public final class SceneHeader extends Widget {

    private final ChatPanel chat;
    private String mapName = "";
    private int cellX;
    private int cellY;
    private int fightMode;
    /** Whether the cell is known on this map; a new map shows the name alone until it is. */
    private boolean located;
    private String title = "";
    private int titleWidth;
    private int titleX;

    public SceneHeader(ChatPanel chat) {
        this.chat = chat;
        this.setSize(250, 16);
    }

    public final void setMapName(String mapName) {
        // null is kept as "", the same as no name yet.
        mapName = mapName == null ? "" : mapName;
        // Leaving a named scene forgets the rift tier and the cell; a cell that came while the new
        // scene's name was still "" (loading, SceneController.enterScene) is kept.
        if (this.mapName.length() > 0 && !mapName.equals(this.mapName)) {
            RiftProgressClient.sceneNameChanged();
            this.located = false;
        }
        this.mapName = mapName;
        this.refreshRiftSceneHeader();
        this.repaint();
    }

    public final void setCoordinates(int cellX, int cellY) {
        this.cellX = cellX;
        this.cellY = cellY;
        this.located = true;
        this.refreshRiftSceneHeader();
        this.repaint();
    }

    private void refreshRiftSceneHeader() {
        // Before the cell is known, only the name shows; map 城 at cell (12,34) shows
        // "城-坐标[X=12;Y=34]".
        String text = this.located ? this.mapName + "-坐标[X=" + this.cellX + ";Y=" + this.cellY + "]" : this.mapName;
        this.title = RiftProgressClient.sceneHeader(this.mapName, text);
        this.titleWidth = TextLabel.measureText(this.title);
        // This centres the title on x 125, the middle of the 250 px strip; a 60 px title starts at
        // 95.
        this.titleX = 125 - this.titleWidth / 2;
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
        // Refreshed on every paint too, so a new rift tier (message 1942) shows without a move.
        this.refreshRiftSceneHeader();
        canvas.drawString(this.title, this.titleX, 2, 0xFFFFFFFF);
        // A mode outside 0..2 draws no mode text.
        String mode = this.fightMode >= 0 && this.fightMode < FIGHT_MODES.length ? FIGHT_MODES[this.fightMode] : "";
        // The mode text starts 6 px after the end of the title.
        canvas.drawString(mode, this.titleX + this.titleWidth + 6, 2, 0xFFFFFFFF);
        super.paintTo(canvas);
    }
}
