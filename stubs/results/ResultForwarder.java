// Stand-in for the Flutter plugin's result wrapper (not served): hands each answer on to its target.
package results;

import channels.ChannelHost;

public final class ResultForwarder implements ChannelHost {
    public final Object target;

    public ResultForwarder(Object target) {
        this.target = target;
    }

    @Override
    public void success(Object result) {
        ((ChannelHost) target).success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        ((ChannelHost) target).error(code, message, details);
    }

    @Override
    public void notImplemented() {
        ((ChannelHost) target).notImplemented();
    }
}
