package legacy.bd.cgh;

/**
 * A value read on one channel.
 */
public class ChannelVal {
    public final float value;
    public final int channel;

    public ChannelVal(float value, int channel) {
        this.value = value;
        this.channel = channel;
    }
}
