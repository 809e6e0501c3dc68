package keys.registry;

// What makes new keys of a key type; the key type manager names it and nothing here calls it.
public abstract class KeyManager {
}
