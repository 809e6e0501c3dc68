package work;

final class Messages {
    private Messages() {
    }

    // The message with the class's canonical name appended.
    static String appendClass(StringBuilder message, Class type) {
        return message.append(type.getCanonicalName()).toString();
    }
}
