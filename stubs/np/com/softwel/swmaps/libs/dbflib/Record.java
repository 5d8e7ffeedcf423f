// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a table. A record made by the program holds Values by field name; a record read
 * from a file keeps each field's raw bytes and decodes them when a value is asked for.
 */
public class Record {
    private final Map<String, Value> values;
    private final Map<String, Field> fields;
    private final Map<String, byte[]> raw;
    private final Charset charset;

    public Record(Map<String, Value> values) {
        this.values = new HashMap<>(values);
        this.fields = null;
        this.raw = null;
        this.charset = null;
    }

    /** Splits the bytes of a stored record (after its deletion flag) into its fields. */
    Record(List<Field> fieldList, byte[] data, int offset, Charset charset) {
        this.values = null;
        this.fields = new HashMap<>();
        this.raw = new HashMap<>();
        this.charset = charset;
        int pos = offset;
        for (Field field : fieldList) {
            fields.put(field.getName(), field);
            raw.put(field.getName(), Arrays.copyOfRange(data, pos, pos + field.getLength()));
            pos += field.getLength();
        }
    }

    /**
     * The value of a field, or null for an unknown field or a blank NUMBER, FLOAT, DATE or LOGICAL
     * field. A stored NUMBER or FLOAT text that is not a number throws NumberFormatException.
     */
    public Value getValue(String fieldName) {
        if (values != null) {
            return values.get(fieldName);
        }
        Field field = fields.get(fieldName);
        if (field == null || field.getType() == null) {
            return null;
        }
        switch (field.getType()) {
            case CHARACTER: {
                return new StringValue(new String(raw.get(fieldName), charset));
            }
            case NUMBER:
            case FLOAT: {
                Number number = getNumberValue(fieldName);
                return number == null ? null : new NumberValue(number);
            }
            case LOGICAL: {
                Boolean flag = getBooleanValue(fieldName);
                return flag == null ? null : new BooleanValue(flag);
            }
            case DATE: {
                Date date = getDateValue(fieldName);
                return date == null ? null : new DateValue(date);
            }
            default:
                // MEMO, GENERAL, PICTURE and BINARY hold a block number in a memo file that is not
                // read; their bytes are kept as they are.
                return new ByteArrayValue(raw.get(fieldName));
        }
    }

    /** Text as stored, including the padding spaces; null for an unknown field. */
    public String getStringValue(String fieldName) {
        if (values == null) {
            byte[] bytes = raw.get(fieldName);
            return bytes == null ? null : new String(bytes, charset);
        }
        Value value = values.get(fieldName);
        return value == null || value.typed == null ? null : value.toString();
    }

    /**
     * A whole number as Long, one with a decimal point or exponent as Double; null when blank.
     */
    public Number getNumberValue(String fieldName) {
        if (values == null) {
            String text = getStringValue(fieldName);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            text = text.trim();
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
                return Double.parseDouble(text);
            }
            return Long.parseLong(text.startsWith("+") ? text.substring(1) : text);
        }
        Value value = values.get(fieldName);
        return value == null ? null : (Number) value.typed;
    }

    /** A date stored as yyyyMMdd; null when blank or not a valid date. */
    public Date getDateValue(String fieldName) {
        if (values == null) {
            String text = getStringValue(fieldName);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                return null;
            }
        }
        Value value = values.get(fieldName);
        return value == null ? null : (Date) value.typed;
    }

    /** T, t, Y or y is true, F, f, N or n is false; null for '?' or blank. */
    public Boolean getBooleanValue(String fieldName) {
        if (values == null) {
            String text = getStringValue(fieldName);
            if (text == null || text.trim().isEmpty()) {
                return null;
            }
            switch (text.trim().charAt(0)) {
                case 'T': case 't': case 'Y': case 'y':
                    return Boolean.TRUE;
                case 'F': case 'f': case 'N': case 'n':
                    return Boolean.FALSE;
                default:
                    return null;
            }
        }
        Value value = values.get(fieldName);
        return value == null ? null : (Boolean) value.typed;
    }

    /** The field's bytes as stored in the file, or the bytes of a ByteArrayValue. */
    public byte[] getRawValue(Field field) {
        if (values == null) {
            return raw.get(field.getName());
        }
        Value value = values.get(field.getName());
        return value instanceof ByteArrayValue ? (byte[]) value.typed : null;
    }
}
