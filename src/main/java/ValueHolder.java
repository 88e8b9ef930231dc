/*
 * Holds a fixed number of int values and object references.
 */
public class ValueHolder {

    /**
     * Null when built with no ints; size then reports 0, which AnimatedSprite reads as the int[]
     * form of a sequence.
     */
    private int[] values;
    /**
     * Null when built with no objects; getObject and setObject then throw NullPointerException.
     */
    private Object[] objects;

    /**
     *This is the constructor method.
     */
    public ValueHolder(int intCount, int objectCount) {
        if (intCount > 0)
            values = new int[intCount];
        if (objectCount > 0)
            objects = new Object[objectCount];
    }

    public final int size() {
        if (values != null)
            return values.length;
        else
            return 0;
    }

    public final int getInt(int i) {
        return values[i];
    }

    public final void setInt(int i, int value) {
        values[i] = value;
    }

    public final void addInt(int i, int delta) {
        values[i] += delta;
    }

    public final Object getObject(int i) {
        return objects[i];
    }

    public final void setObject(int i, Object o) {
        objects[i] = o;
    }

}
