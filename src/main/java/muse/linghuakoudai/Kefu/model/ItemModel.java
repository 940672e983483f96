package muse.linghuakoudai.Kefu.model;

/** A row of the chat list: its view type (1001 the agent's side, 1002 the user's) and its data. */
public class ItemModel {
    /**
     * The chat list mirrors only 1002; other values show as 1001.
     */
    public final int type;
    public final Object data;

    public ItemModel(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
