package local.loader;

public enum MessageType {
    /**
     * The explicit codes keep each value fixed if the constants are reordered.
     */
    ERROR_MESSAGE(0x00), INFORMATION_MESSAGE(0x01);
    final int code;
    MessageType(int code){
        this.code=code;
    }
}
