package keydata;

// What kind of key material a key type holds; the key type manager names it and nothing here calls it.
public abstract class KeyDataInfo {
}
