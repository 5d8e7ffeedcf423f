// Small stand-in for the DBF table library (np.com.softwel.swmaps.libs.dbflib), which no Maven
// registry serves: only the members the program calls.
package np.com.softwel.swmaps.libs.dbflib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A dBASE III table file (.dbf): a 32-byte header, a 32-byte descriptor per field, 0x0D, then
 * fixed-length records, each starting with a deletion flag (' ' or '*'), and 0x1A at the end.
 * Numbers are little-endian; text is UTF-8. Records are addressed by their position in the file,
 * deleted ones included, so indexes stay in step with the shapes of a shapefile.
 */
public class Table {
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    private final File file;
    private final Version version;
    private List<Field> fields;
    private RandomAccessFile raf;
    private int recordCount;
    private int headerLength;
    private int recordLength;

    public Table(File file) {
        this(file, Version.DBASE_4, new ArrayList<>());
    }

    public Table(File file, Version version, List<Field> fields) {
        this.file = file;
        this.version = version;
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Opens the file for reading and writing (FileNotFoundException when that is not allowed). An
     * existing file keeps its own fields; a missing one is created with the constructor's fields.
     */
    public void open(IfNonExistent ifNonExistent)
            throws IOException, CorruptedTableException, InvalidFieldTypeException, InvalidFieldLengthException {
        if (file.exists()) {
            raf = new RandomAccessFile(file, "rw");
            try {
                readHeader();
            } catch (IOException | CorruptedTableException e) {
                raf.close();
                raf = null;
                throw e;
            }
        } else if (ifNonExistent == IfNonExistent.CREATE) {
            checkFields();
            raf = new RandomAccessFile(file, "rw");
            headerLength = 32 + 32 * fields.size() + 1;
            recordLength = 1;
            for (Field field : fields) {
                recordLength += field.getLength();
            }
            recordCount = 0;
            writeHeader();
            raf.write(0x1A);
        }
    }

    public void close() throws IOException {
        if (raf != null) {
            raf.close();
            raf = null;
        }
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /** Iterates over all records from the first; a read error is thrown as UncheckedIOException. */
    public Iterator<Record> recordIterator() {
        return new Iterator<Record>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < recordCount;
            }

            @Override
            public Record next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                try {
                    return getRecordAt(next++);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    public Record getRecordAt(int index) throws IOException {
        if (index < 0 || index >= recordCount) {
            throw new IndexOutOfBoundsException("No record at index " + index + " of " + recordCount);
        }
        byte[] data = new byte[recordLength];
        raf.seek(headerLength + (long) index * recordLength);
        raf.readFully(data);
        return new Record(fields, data, 1, CHARSET);
    }

    /** Appends a record; fields with no value in it are left blank. */
    public void addRecord(Record record) throws IOException, DataMismatchException, ValueTooLargeException {
        byte[] data = encode(record);
        raf.seek(headerLength + (long) recordCount * recordLength);
        raf.write(data);
        raf.write(0x1A);
        recordCount++;
        writeCount();
    }

    /** Replaces the record at index; fields with no value in the new record become blank. */
    public void updateRecordAt(int index, Record record)
            throws IOException, DataMismatchException, ValueTooLargeException {
        if (index < 0 || index >= recordCount) {
            throw new IndexOutOfBoundsException("No record at index " + index + " of " + recordCount);
        }
        byte[] data = encode(record);
        raf.seek(headerLength + (long) index * recordLength);
        raf.write(data);
        writeCount();
    }

    private void checkFields() throws InvalidFieldTypeException, InvalidFieldLengthException {
        for (Field field : fields) {
            if (field.getName() == null || field.getName().isEmpty()
                    || field.getName().getBytes(StandardCharsets.US_ASCII).length > 10) {
                throw new IllegalArgumentException("Field name must have 1 to 10 characters: " + field.getName());
            }
            Type type = field.getType();
            int length = field.getLength();
            boolean valid;
            if (type == Type.CHARACTER) {
                valid = length >= 1 && length <= 254;
            } else if (type == Type.NUMBER || type == Type.FLOAT) {
                valid = length >= 1 && length <= 20
                        && field.getDecimalCount() >= 0
                        && (field.getDecimalCount() == 0 || field.getDecimalCount() <= length - 2);
            } else if (type == Type.LOGICAL) {
                valid = length == 1;
            } else if (type == Type.DATE) {
                valid = length == 8;
            } else {
                throw new InvalidFieldTypeException("Field type " + type + " needs a memo file: " + field.getName());
            }
            if (!valid) {
                throw new InvalidFieldLengthException("Invalid length " + length + "." + field.getDecimalCount()
                        + " for " + type + " field " + field.getName());
            }
        }
    }

    private void writeHeader() throws IOException {
        byte[] header = new byte[headerLength];
        header[0] = (byte) version.versionByte;
        Calendar now = Calendar.getInstance();
        header[1] = (byte) (now.get(Calendar.YEAR) - 1900);
        header[2] = (byte) (now.get(Calendar.MONTH) + 1);
        header[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
        putInt(header, 4, recordCount);
        putShort(header, 8, headerLength);
        putShort(header, 10, recordLength);
        int pos = 32;
        for (Field field : fields) {
            byte[] name = field.getName().getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, header, pos, Math.min(name.length, 10));
            header[pos + 11] = (byte) field.getType().code;
            header[pos + 16] = (byte) field.getLength();
            header[pos + 17] = (byte) field.getDecimalCount();
            pos += 32;
        }
        header[pos] = 0x0D;
        raf.seek(0);
        raf.write(header);
    }

    /** Rewrites the date of last update and the record count. */
    private void writeCount() throws IOException {
        byte[] bytes = new byte[7];
        Calendar now = Calendar.getInstance();
        bytes[0] = (byte) (now.get(Calendar.YEAR) - 1900);
        bytes[1] = (byte) (now.get(Calendar.MONTH) + 1);
        bytes[2] = (byte) now.get(Calendar.DAY_OF_MONTH);
        putInt(bytes, 3, recordCount);
        raf.seek(1);
        raf.write(bytes);
    }

    private void readHeader() throws IOException, CorruptedTableException {
        byte[] start = new byte[32];
        if (raf.length() < 33) {
            throw new CorruptedTableException("File too short for a table header: " + file);
        }
        raf.seek(0);
        raf.readFully(start);
        recordCount = getInt(start, 4);
        headerLength = getShort(start, 8);
        recordLength = getShort(start, 10);
        if (recordCount < 0 || headerLength < 33 || recordLength < 1 || headerLength > raf.length()) {
            throw new CorruptedTableException("Invalid table header: " + file);
        }
        byte[] descriptors = new byte[headerLength - 32];
        raf.readFully(descriptors);
        List<Field> read = new ArrayList<>();
        int total = 1;
        for (int pos = 0; pos + 32 <= descriptors.length && descriptors[pos] != 0x0D; pos += 32) {
            int nameEnd = 0;
            while (nameEnd < 11 && descriptors[pos + nameEnd] != 0) {
                nameEnd++;
            }
            String name = new String(descriptors, pos, nameEnd, StandardCharsets.ISO_8859_1).trim();
            Type type = Type.fromCode((char) descriptors[pos + 11]);
            int length = descriptors[pos + 16] & 0xFF;
            int decimals = descriptors[pos + 17] & 0xFF;
            read.add(new Field(name, type, length, decimals));
            total += length;
        }
        if (total != recordLength) {
            throw new CorruptedTableException("Field lengths do not add up to the record length: " + file);
        }
        fields = read;
        // A header count beyond the end of the file is cut to the records that are there.
        long stored = (raf.length() - headerLength) / recordLength;
        if (recordCount > stored) {
            recordCount = (int) stored;
        }
    }

    private byte[] encode(Record record) throws DataMismatchException, ValueTooLargeException {
        byte[] data = new byte[recordLength];
        Arrays.fill(data, (byte) ' ');
        int pos = 1;
        for (Field field : fields) {
            byte[] bytes = encodeValue(field, record.getValue(field.getName()));
            if (bytes.length > field.getLength()) {
                throw new ValueTooLargeException("Value for field " + field.getName() + " needs " + bytes.length
                        + " bytes, the field has " + field.getLength());
            }
            boolean rightAligned = field.getType() == Type.NUMBER || field.getType() == Type.FLOAT;
            System.arraycopy(bytes, 0, data, rightAligned ? pos + field.getLength() - bytes.length : pos, bytes.length);
            pos += field.getLength();
        }
        return data;
    }

    private static byte[] encodeValue(Field field, Value value) throws DataMismatchException {
        if (value == null || value.typed == null) {
            return new byte[0];
        }
        Type type = field.getType();
        if (value instanceof ByteArrayValue) {
            return (byte[]) value.typed;
        }
        if (value instanceof StringValue && (type == Type.CHARACTER || type == Type.MEMO)) {
            return ((String) value.typed).getBytes(CHARSET);
        }
        if (value instanceof NumberValue && (type == Type.NUMBER || type == Type.FLOAT)) {
            Number number = (Number) value.typed;
            BigDecimal decimal;
            if (number instanceof Double || number instanceof Float) {
                double d = number.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    // dBASE has no NaN or infinity: the field is left blank.
                    return new byte[0];
                }
                decimal = BigDecimal.valueOf(d);
            } else {
                decimal = new BigDecimal(number.toString());
            }
            return decimal.setScale(field.getDecimalCount(), RoundingMode.HALF_UP).toPlainString()
                    .getBytes(StandardCharsets.US_ASCII);
        }
        if (value instanceof BooleanValue && type == Type.LOGICAL) {
            return new byte[] {(byte) (((Boolean) value.typed) ? 'T' : 'F')};
        }
        if (value instanceof DateValue && type == Type.DATE) {
            return new SimpleDateFormat("yyyyMMdd").format(value.typed).getBytes(StandardCharsets.US_ASCII);
        }
        throw new DataMismatchException(value.getClass().getSimpleName() + " cannot be stored in " + type
                + " field " + field.getName());
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static int getShort(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }
}
