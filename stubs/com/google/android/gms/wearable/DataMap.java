/*
 * Stand-in for Google Play services (com.google.android.gms.wearable.DataMap): a map of typed values that is
 * carried in messages as bytes; toByteArray writes it and fromByteArray reads it back.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    private static final int TYPE_STRING = 1;
    private static final int TYPE_INT = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_FLOAT = 4;
    private static final int TYPE_BYTE_ARRAY = 5;

    /**
     * Only string, int, long, float and byte-array values are held, and there is no getInt; the
     * Play services DataMap also holds booleans, doubles, nested DataMaps, lists and assets.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * The byte layout here is this class's own: a count, then a key, a type tag and a value for
     * each entry. Bytes written by the Play services DataMap therefore don't read back here, nor
     * the reverse.
     */
    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                int type = in.readByte();
                switch (type) {
                    case TYPE_STRING:
                        dataMap.values.put(key, in.readBoolean() ? in.readUTF() : null);
                        break;
                    case TYPE_INT:
                        dataMap.values.put(key, in.readInt());
                        break;
                    case TYPE_LONG:
                        dataMap.values.put(key, in.readLong());
                        break;
                    case TYPE_FLOAT:
                        dataMap.values.put(key, in.readFloat());
                        break;
                    case TYPE_BYTE_ARRAY:
                        int length = in.readInt();
                        byte[] value = null;
                        if (length >= 0) {
                            value = new byte[length];
                            in.readFully(value);
                        }
                        dataMap.values.put(key, value);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown value type " + type + " for key " + key);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to read a DataMap", e);
        }
        return dataMap;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Float) {
                    out.writeByte(TYPE_FLOAT);
                    out.writeFloat((Float) value);
                } else if (value instanceof byte[]) {
                    out.writeByte(TYPE_BYTE_ARRAY);
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                } else if (value instanceof String) {
                    out.writeByte(TYPE_STRING);
                    out.writeBoolean(true);
                    out.writeUTF((String) value);
                } else {
                    // A null put through putString or putByteArray.
                    out.writeByte(TYPE_STRING);
                    out.writeBoolean(false);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write a DataMap", e);
        }
        return bytes.toByteArray();
    }

    public void clear() {
        values.clear();
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public float getFloat(String key) {
        Object value = values.get(key);
        return value instanceof Float ? (Float) value : 0f;
    }

    /** Read by the watch side (a host launcher or a test playing the watch). */
    public byte[] getByteArray(String key) {
        Object value = values.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (text.length() > 1) {
                text.append(", ");
            }
            Object value = entry.getValue();
            text.append(entry.getKey()).append('=')
                    .append(value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value);
        }
        return text.append('}').toString();
    }
}
