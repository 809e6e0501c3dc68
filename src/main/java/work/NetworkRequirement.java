package work;

// The network a work needs.
public enum NetworkRequirement {
    NOT_REQUIRED
}
