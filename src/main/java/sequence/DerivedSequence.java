package sequence;

import functions.Function1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A sequence derived from another through a function: mode 1 maps each element to the function's
 * result, mode 0 keeps the elements for which the function returns true.
 */
public final class DerivedSequence implements Sequence {
    public final Sequence source;
    public final Function1 function;
    public final int mode;

    public DerivedSequence(Sequence source, Function1 function, int mode) {
        this.source = source;
        this.function = function;
        this.mode = mode;
    }

    @Override
    public Iterator iterator() {
        List<Object> result = new ArrayList<>();
        for (Iterator iterator = source.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            Object value = function.invoke(item);
            if (mode == 1) {
                result.add(value);
            } else if (Boolean.TRUE.equals(value)) {
                result.add(item);
            }
        }
        return result.iterator();
    }
}
