package functions;

// An action run for its effect.
public interface Action {
    void invoke();
}
