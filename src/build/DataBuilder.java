import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the readable sources in src/data (run by the Maven build
 * before packaging: java src/build/DataBuilder.java SOURCE_DIR OUTPUT_DIR).
 *
 * A block file is the 13-byte header BitmapFontRenderer.loadResource reads (int size, a byte, the
 * block number, three bytes, two shorts) and the block's bytes: a table directory (at table * 4
 * two unsigned shorts, where the table's entry-offset array starts and the base its offsets add
 * to), then each table's offset array and entries. All values are big-endian.
 *
 * Source lines ('#' starts a comment outside quotes):
 *   block B /name.bin          the file block B is written to
 *   B.T.E value...             entry E of table T in block B
 *   B@OFFSET value...          bytes at a fixed byte offset of block B
 *   sprite B.T.E key=value...  an image descriptor (type 29440) with its sprite data and PNG entry
 *                              and a flat placeholder PNG; keys: frames (frame count), across,
 *                              down (frames across and down), cell (WxH frame size), color, table
 *                              (frame table: transform/index pairs as t:i,t:i...)
 *   midi /name.mid             a silent MIDI file
 * Values: i:N int, s:N short, b:N byte, z:N zero bytes, r:B.T.E reference
 * (bit 31 | B << 26 | T << 16 | E), "text" bytes with a zero terminator (\n, \r, \" and \xNN
 * escapes), slots (int: the image slot count, the highest sprite slot).
 */
public final class DataBuilder {
    /** Where the sprite macro puts its sprite data and PNG entries: tables 13 and 14 of block 0. */
    private static final int SPRITE_DATA_TABLE = 13;
    private static final int PNG_TABLE = 14;

    private final Map<Integer, String> blockFiles = new TreeMap<>();
    private final Map<Integer, Map<Integer, Map<Integer, byte[]>>> entries = new TreeMap<>();
    private final Map<Integer, Map<Integer, byte[]>> fixed = new TreeMap<>();
    private final Map<String, int[]> pngs = new TreeMap<>();
    private final List<String> midis = new ArrayList<>();
    private final List<Object[]> slotInts = new ArrayList<>();
    private int maxSlot;

    public static void main(String[] args) throws IOException {
        DataBuilder builder = new DataBuilder();
        // Only .txt files are read. listFiles gives no fixed order, so sorting keeps runs
        // repeatable; order matters because a later block line or fixed offset replaces an earlier
        // one.
        File[] sources = new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"));
        Arrays.sort(sources);
        for (File source : sources) {
            List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                try {
                    builder.parse(lines.get(i));
                } catch (RuntimeException e) {
                    // Any parse failure is rethrown with the file name and the 1-based line
                    // number, and the original exception is kept as the cause.
                    throw new IllegalArgumentException(source.getName() + ":" + (i + 1) + ": " + e.getMessage(), e);
                }
            }
        }
        builder.write(new File(args[1]));
    }

    /**
     * Splits a line on whitespace. A quoted token comes back with its escapes already resolved and
     * a leading '"' kept as the marker values() checks for; the closing quote is dropped. A '#'
     * inside quotes is text, because the quote loop consumes it before the comment check.
     */
    private static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder("\"");
                i++;
                // A missing closing quote or a cut-off escape makes charAt throw, which main
                // reports with the line number.
                while (line.charAt(i) != '"') {
                    char ch = line.charAt(i++);
                    if (ch == '\\') {
                        char esc = line.charAt(i++);
                        if (esc == 'n') {
                            ch = '\n';
                        } else if (esc == 'r') {
                            ch = '\r';
                        } else if (esc == 'x') {
                            ch = (char)Integer.parseInt(line.substring(i, i + 2), 16);
                            i += 2;
                        } else {
                            ch = esc;
                        }
                    }
                    sb.append(ch);
                }
                i++;
                out.add(sb.toString());
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                out.add(line.substring(start, i));
            }
        }
        return out;
    }

    /**
     * Example: "1.2.3" gives 0x80000000 | 0x04000000 | 0x00020000 | 3 = 0x84020003. The fields are
     * not masked, so B must stay below 32, T below 1024 and E below 65536, or they run into each
     * other.
     */
    static int reference(String address) {
        String[] p = address.split("\\.");
        return 0x80000000 | Integer.parseInt(p[0]) << 26 | Integer.parseInt(p[1]) << 16 | Integer.parseInt(p[2]);
    }

    private static int number(String text) {
        // Hex is parsed as a long, so values up to 0xffffffff are accepted and wrap to negative
        // ints (0xffffffff becomes -1). Decimal must fit an int and may be negative.
        return text.startsWith("0x") ? (int)Long.parseLong(text.substring(2), 16) : Integer.parseInt(text);
    }

    private void parse(String line) {
        List<String> t = tokens(line);
        if (t.isEmpty()) {
            return;
        }
        String head = t.get(0);
        if (head.equals("block")) {
            // A second block line for the same number replaces the file name without an error.
            blockFiles.put(Integer.parseInt(t.get(1)), t.get(2));
        } else if (head.equals("midi")) {
            midis.add(t.get(1));
        } else if (head.equals("sprite")) {
            sprite(t);
        } else if (head.contains("@")) {
            String[] p = head.split("@");
            Map<Integer, byte[]> blockFixed = fixed.computeIfAbsent(Integer.parseInt(p[0]), k -> new TreeMap<>());
            // Fixed bytes at an offset given before replace the earlier ones; unlike entries, no
            // duplicate is reported.
            blockFixed.put(Integer.parseInt(p[1]), values(t.subList(1, t.size())));
        } else {
            String[] p = head.split("\\.");
            put(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), values(t.subList(1, t.size())));
        }
    }

    private void put(int block, int table, int entry, byte[] data) {
        Map<Integer, byte[]> tableEntries = entries.computeIfAbsent(block, k -> new TreeMap<>()).computeIfAbsent(table, k -> new TreeMap<>());
        // This also catches a sprite whose entry number clashes with a plain entry in table 13,
        // table 14 or the sprite's own table.
        if (tableEntries.put(entry, data) != null) {
            throw new IllegalArgumentException("entry " + block + "." + table + "." + entry + " is defined twice");
        }
    }

    private byte[] values(List<String> t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String v : t) {
            if (v.startsWith("\"")) {
                // The token holds the marker plus the text, so length() - 1 is the text length.
                // ISO-8859-1 gives one byte per char, and chars above 0xff become '?'. The zero
                // written after it is the terminator.
                out.write(v.substring(1).getBytes(StandardCharsets.ISO_8859_1), 0, v.length() - 1);
                out.write(0);
            } else if (v.equals("slots")) {
                // Filled in once every sprite is known.
                slotInts.add(new Object[] {out, out.size()});
                // The four placeholder bytes start at the recorded offset; write() overwrites them
                // with maxSlot.
                writeInt(out, 0);
            } else if (v.startsWith("i:")) {
                writeInt(out, number(v.substring(2)));
            } else if (v.startsWith("s:")) {
                int s = number(v.substring(2));
                // write(int) keeps only the low 8 bits, so these two calls give a big-endian short
                // and drop anything above 16 bits. b: likewise keeps only the low byte.
                out.write(s >> 8);
                out.write(s);
            } else if (v.startsWith("b:")) {
                out.write(number(v.substring(2)));
            } else if (v.startsWith("z:")) {
                // A negative count throws when the array is created.
                out.write(new byte[number(v.substring(2))], 0, number(v.substring(2)));
            } else if (v.startsWith("r:")) {
                writeInt(out, reference(v.substring(2)));
            } else {
                throw new IllegalArgumentException("unknown value " + v);
            }
        }
        byte[] data = out.toByteArray();
        // Every slot still holding this stream gets the finished array, so write() patches the
        // bytes returned here.
        for (Object[] slot : slotInts) {
            if (slot[0] == out) {
                slot[0] = data;
            }
        }
        return data;
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Image descriptor (BitmapFontRenderer.loadImage, AnimatedSprite): type 29440, slot, sprite
     * data reference, no palette. Sprite data: flags (4: frame table, 8: frames indexed by it), the
     * reference of the first PNG entry, image count 1, frame count, frames across and down, then
     * the frame table. PNG entry: type 29184 and the file id, /ID.png.
     */
    private void sprite(List<String> t) {
        String[] p = t.get(1).split("\\.");
        int block = Integer.parseInt(p[0]);
        int entry = Integer.parseInt(p[2]);
        Map<String, String> keys = new TreeMap<>();
        for (String kv : t.subList(2, t.size())) {
            String[] pair = kv.split("=", 2);
            keys.put(pair[0], pair[1]);
        }
        int across = number(keys.getOrDefault("across", "1"));
        int down = number(keys.getOrDefault("down", "1"));
        int frames = number(keys.getOrDefault("frames", String.valueOf(across * down)));
        // cell is required; without it get returns null and the split throws.
        String[] cell = keys.get("cell").split("x");
        // Without a color key the hue is (entry * 37 % 100) / 100, so neighbouring entries get
        // spread-out hues: entry 3 gives 0.11. The mask drops the alpha byte HSBtoRGB sets.
        int color = keys.containsKey("color") ? number(keys.get("color")) : Color.HSBtoRGB((entry * 37 % 100) / 100f, 0.5f, 0.8f) & 0xffffff;
        String[] frameTable = keys.containsKey("table") ? keys.get("table").split(",") : new String[0];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The flags are 4 | 8 = 12 when a frame table is given and 0 when it is not.
        data.write(frameTable.length > 0 ? 12 : 0);
        writeInt(data, reference(block + "." + PNG_TABLE + "." + entry));
        data.write(0);
        data.write(1);
        data.write(frames >> 8);
        data.write(frames);
        data.write(across >> 8);
        data.write(across);
        data.write(down >> 8);
        data.write(down);
        for (String f : frameTable) {
            String[] ti = f.split(":");
            int index = number(ti[1]);
            data.write(number(ti[0]));
            data.write(index >> 8);
            data.write(index);
        }
        ByteArrayOutputStream descriptor = new ByteArrayOutputStream();
        // 0x73 followed by 0 is the short 29440; 0x72 followed by 0 in the PNG entry is 29184.
        descriptor.write(0x73);
        descriptor.write(0);
        descriptor.write(entry >> 8);
        descriptor.write(entry);
        writeInt(descriptor, reference(block + "." + SPRITE_DATA_TABLE + "." + entry));
        writeInt(descriptor, 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x72);
        png.write(0);
        // The file id is the entry number, which matches the /ENTRY.png key added to pngs below.
        writeInt(png, entry);
        writeInt(png, 0);
        put(block, Integer.parseInt(p[1]), entry, descriptor.toByteArray());
        put(block, SPRITE_DATA_TABLE, entry, data.toByteArray());
        put(block, PNG_TABLE, entry, png.toByteArray());
        // maxSlot is the highest sprite entry across all blocks, and every slots value receives
        // it.
        maxSlot = Math.max(maxSlot, entry);
        // The placeholder is across cell widths by down cell heights: across=4, down=1, cell=16x24
        // gives 64x24. The same entry in another block replaces it.
        pngs.put("/" + entry + ".png", new int[] {across * Integer.parseInt(cell[0]), down * Integer.parseInt(cell[1]), color});
    }

    private void write(File out) throws IOException {
        out.mkdirs();
        // Patched before layout, because layout copies these arrays into the block buffer.
        for (Object[] slot : slotInts) {
            byte[] data = (byte[])slot[0];
            int at = (Integer)slot[1];
            data[at] = (byte)(maxSlot >> 24);
            data[at + 1] = (byte)(maxSlot >> 16);
            data[at + 2] = (byte)(maxSlot >> 8);
            data[at + 3] = (byte)maxSlot;
        }
        for (Map.Entry<Integer, String> file : blockFiles.entrySet()) {
            byte[] block = layout(file.getKey());
            try (OutputStream os = new FileOutputStream(new File(out, file.getValue()))) {
                // 13 header bytes: the big-endian block length, a zero, the block number as one
                // byte, then seven zeros.
                os.write(new byte[] {(byte)(block.length >> 24), (byte)(block.length >> 16), (byte)(block.length >> 8), (byte)block.length,
                        0, (byte)(int)file.getKey(), 0, 0, 0, 0, 0, 0, 0});
                os.write(block);
            }
        }
        for (Map.Entry<String, int[]> png : pngs.entrySet()) {
            int[] v = png.getValue();
            BufferedImage image = new BufferedImage(v[0], v[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < v[1]; y++) {
                for (int x = 0; x < v[0]; x++) {
                    image.setRGB(x, y, v[2]);
                }
            }
            ImageIO.write(image, "png", new File(out, png.getKey()));
        }
        for (String midi : midis) {
            // One track holding only its end: a valid, silent standard MIDI file.
            try (OutputStream os = new FileOutputStream(new File(out, midi))) {
                // Format 0, one track, 96 ticks per quarter note; the track length of 8 counts
                // exactly the bytes that follow it.
                os.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 8, 0, (byte)0xc0, 0, 0, (byte)0xff, 0x2f, 0, 0});
            }
        }
    }

    /** Lays the block out: directory, then per table its offset array and entries, around fixed bytes. */
    private byte[] layout(int blockIndex) {
        Map<Integer, Map<Integer, byte[]>> tables = entries.getOrDefault(blockIndex, new TreeMap<>());
        Map<Integer, byte[]> blockFixed = fixed.getOrDefault(blockIndex, new TreeMap<>());
        // Tables run from 0 to the highest number used. A skipped table gets an empty offset array
        // but still a four-byte base.
        int tableCount = tables.isEmpty() ? 0 : ((TreeMap<Integer, Map<Integer, byte[]>>)tables).lastKey() + 1;
        // The buffer is fixed at 256 KiB; a larger block throws an index exception.
        byte[] buf = new byte[1 << 18];
        boolean[] used = new boolean[buf.length];
        int[] end = {0};
        // Fixed bytes go in first and are marked used, so alloc never places other data over them.
        for (Map.Entry<Integer, byte[]> f : blockFixed.entrySet()) {
            System.arraycopy(f.getValue(), 0, buf, f.getKey(), f.getValue().length);
            Arrays.fill(used, f.getKey(), f.getKey() + f.getValue().length, true);
            end[0] = Math.max(end[0], f.getKey() + f.getValue().length);
        }
        int cursor = alloc(used, 0, tableCount * 4, end);
        for (int table = 0; table < tableCount; table++) {
            Map<Integer, byte[]> tableEntries = tables.getOrDefault(table, new TreeMap<>());
            // Entries likewise run up to the highest number used, so gaps become offsets of 0.
            int count = tableEntries.isEmpty() ? 0 : ((TreeMap<Integer, byte[]>)tableEntries).lastKey() + 1;
            int start = alloc(used, cursor, count * 2, end);
            // Entries the sources leave out point at four zero bytes.
            int base = alloc(used, start, 4, end);
            for (int e = 0; e < count; e++) {
                byte[] data = tableEntries.get(e);
                int at = base;
                // Empty data shares the zero bytes at base, like a missing entry.
                if (data != null && data.length > 0) {
                    at = alloc(used, base, data.length, end);
                    System.arraycopy(data, 0, buf, at, data.length);
                }
                // Entry offsets are relative to base. Like start and base, they are stored as
                // unsigned shorts, so each must stay at or below 0xffff.
                if (at - base > 0xffff || base > 0xffff || start > 0xffff) {
                    throw new IllegalStateException("block " + blockIndex + " table " + table + " is too large");
                }
                buf[start + e * 2] = (byte)((at - base) >> 8);
                buf[start + e * 2 + 1] = (byte)(at - base);
            }
            buf[table * 4] = (byte)(start >> 8);
            buf[table * 4 + 1] = (byte)start;
            buf[table * 4 + 2] = (byte)(base >> 8);
            buf[table * 4 + 3] = (byte)base;
            // The next table searches from the current end. Tables therefore follow one another,
            // and free gaps below the end are not reused.
            cursor = end[0];
        }
        // The block ends at its highest used byte, which may be a fixed byte placed past all the
        // tables.
        return Arrays.copyOf(buf, end[0]);
    }

    /** The first free run of size bytes at or after from, marked used. */
    private static int alloc(boolean[] used, int from, int size, int[] end) {
        int at = from;
        // The bound is recomputed as at moves, so the scan goes on until size free bytes follow
        // at.
        for (int i = at; i < at + size; i++) {
            if (used[i]) {
                at = i + 1;
            }
        }
        Arrays.fill(used, at, at + size, true);
        end[0] = Math.max(end[0], at + size);
        return at;
    }
}
