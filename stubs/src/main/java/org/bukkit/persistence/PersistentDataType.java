// Stand-in for the Paper API: the kind of value stored under a key of a PersistentDataContainer.
package org.bukkit.persistence;

public final class PersistentDataType<P, C> {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class, Byte.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class, String.class);

    private final Class<P> primitiveType;
    private final Class<C> complexType;

    private PersistentDataType(Class<P> primitiveType, Class<C> complexType) {
        this.primitiveType = primitiveType;
        this.complexType = complexType;
    }

    public Class<P> getPrimitiveType() {
        return primitiveType;
    }

    public Class<C> getComplexType() {
        return complexType;
    }
}
