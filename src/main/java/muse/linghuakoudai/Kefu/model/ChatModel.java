package muse.linghuakoudai.Kefu.model;

/** One chat message: the sender's icon URL, and the content as text, or as an image URL when contentType is "image". */
public class ChatModel {
    private String icon, content, contentType;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Null or anything other than "image" is shown as text by the chat list.
     */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
