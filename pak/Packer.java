/*
 * Reads a text index and turns each line into a block of bytes, then lays the numbered and named
 * blocks out as one pak file and writes the "@" blocks as separate files. main drives the whole
 * run: stripComment and build parse each line, and build dispatches on the kind to numbers and
 * expand, png with chunk, rgb or midi. The lists ids, names and datas stay index-aligned until
 * slots are assigned. Numbered entries take their own slot and named ones fill the slots after the
 * highest number. A table of hashes, offsets and sizes is written before the data, in slot order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build tool, not part of the game: turns pak/index.txt and the text sources beside it into
 * 1.pak (the format ResourceLoader.loadPak reads) and writes loose files such as demo.png.
 *
 * Index lines: "KEY KIND ARGS", where KEY is a resource id (entry id & 0xffff), a file name
 * (stored with name.hashCode() in the next free entry) or "@name" (written beside the pak).
 * Kinds: bytes NUMBERS | bytes @FILE, png W H RRGGBB, plte RRGGBB, text FILE, midi, empty.
 * Numbers take "v*n" to repeat a value and "[ ... ]*n" to repeat a group; "#" starts a comment.
 */
public class Packer {
    public static void main(String[] args) throws IOException {
        // args[0] is the index file and args[1] the output directory; text and "@FILE" paths
        // resolve against the index's own directory.
        File index = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<Integer> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<byte[]> datas = new ArrayList<>();
        for (String raw : Files.readAllLines(index.toPath(), StandardCharsets.UTF_8)) {
            String line = stripComment(raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            // At most three parts, so ARGS keeps its inner spaces; a line of a single word has no
            // parts[1] and fails with an index error.
            String[] parts = line.split("\\s+", 3);
            byte[] data = build(index.getParentFile(), parts[1], parts.length > 2 ? parts[2] : "");
            if (parts[0].startsWith("@")) {
                Files.write(new File(out, parts[0].substring(1)).toPath(), data);
            } else if (Character.isDigit(parts[0].charAt(0))) {
                // Only the low 16 bits are kept, so 65537 lands in slot 1; all three lists grow
                // together, so index i of each describes one entry.
                ids.add(Integer.parseInt(parts[0]) & 0xffff);
                names.add(null);
                datas.add(data);
            } else {
                // -1 marks a named entry whose slot is chosen after all numbered ones are known.
                ids.add(-1);
                names.add(parts[0]);
                datas.add(data);
            }
        }
        // count becomes one more than the largest numeric id, e.g. ids 1 and 10 give 11 slots;
        // unused slots stay null and get size 0.
        int count = 0;
        for (int id : ids) {
            count = Math.max(count, id + 1);
        }
        // Named entries take consecutive slots right after the numbered range, in index order.
        int firstNamed = count;
        for (String name : names) {
            if (name != null) {
                count++;
            }
        }
        int[] hashes = new int[count];
        byte[][] entries = new byte[count][];
        int next = firstNamed;
        for (int i = 0; i < ids.size(); i++) {
            int slot = ids.get(i) >= 0 ? ids.get(i) : next++;
            // Two numeric ids that agree in their low 16 bits are rejected here; named slots
            // cannot collide because next only grows.
            if (entries[slot] != null) {
                throw new IOException("entry " + slot + " given twice");
            }
            entries[slot] = datas.get(i);
            // Numbered entries carry hash 0; a named one carries String.hashCode of its name,
            // which is the only trace of the name in the pak.
            hashes[slot] = names.get(i) != null ? names.get(i).hashCode() : 0;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream pak = new DataOutputStream(bytes);
        // Layout: a 2-byte count, then 12 bytes per slot (hash, offset, size), then the data, so
        // with 3 slots the first data byte is at 2 + 36 = 38.
        pak.writeShort(count);
        int offset = 2 + count * 12;
        for (int i = 0; i < count; i++) {
            int size = entries[i] == null ? 0 : entries[i].length;
            pak.writeInt(hashes[i]);
            pak.writeInt(offset);
            pak.writeInt(size);
            // Offsets accumulate in slot order, the same order the next loop writes the data in,
            // so the two loops must keep matching.
            offset += size;
        }
        for (int i = 0; i < count; i++) {
            if (entries[i] != null) {
                pak.write(entries[i]);
            }
        }
        Files.write(new File(out, "1.pak").toPath(), bytes.toByteArray());
    }

    private static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    private static byte[] build(File dir, String kind, String args) throws IOException {
        // Empty args give no words, so png, plte or text without arguments fail on words[0].
        String[] words = args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+");
        switch (kind) {
            case "bytes":
                // The numbers come from a file whose lines are stripped of comments and joined
                // with spaces, so a group may span lines.
                if (args.startsWith("@")) {
                    StringBuilder text = new StringBuilder();
                    for (String line : Files.readAllLines(new File(dir, args.substring(1).trim()).toPath())) {
                        text.append(stripComment(line)).append(' ');
                    }
                    args = text.toString();
                }
                return numbers(args);
            case "png":
                // Width and height are decimal, the colour is hex.
                return png(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2], 16));
            case "plte":
                return rgb(Integer.parseInt(words[0], 16));
            case "text":
                return Files.readAllBytes(new File(dir, words[0]).toPath());
            case "midi":
                return midi();
            case "empty":
                return new byte[0];
            default:
                throw new IOException("unknown kind " + kind);
        }
    }

    /** One byte a number; "v*n" repeats a value, "[ ... ]*n" a group. */
    private static byte[] numbers(String text) {
        List<String> tokens = new ArrayList<>();
        // Padding the brackets with spaces splits "[1 2]*3" into "[", "1", "2", "]" and "*3".
        for (String word : text.replace("[", " [ ").replace("]", " ] ").trim().split("\\s+")) {
            if (!word.isEmpty()) {
                tokens.add(word);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cursor is a one-element array so nested expand calls share and advance one position.
        expand(tokens, new int[] { 0 }, out);
        return out.toByteArray();
    }

    private static void expand(List<String> tokens, int[] pos, ByteArrayOutputStream out) {
        // Stops at the end of the tokens or at the "]" that closes the group this call reads; a
        // "]" at the top level ends the whole list there.
        while (pos[0] < tokens.size()) {
            String token = tokens.get(pos[0]++);
            if (token.equals("]")) {
                return;
            }
            if (token.equals("[")) {
                ByteArrayOutputStream group = new ByteArrayOutputStream();
                expand(tokens, pos, group);
                int times = 1;
                // A "*n" token right after the group sets its repeat count; without one the group
                // is written once, and "*0" drops it.
                if (pos[0] < tokens.size() && tokens.get(pos[0]).startsWith("*")) {
                    times = Integer.parseInt(tokens.get(pos[0]++).substring(1));
                }
                for (int i = 0; i < times; i++) {
                    out.write(group.toByteArray(), 0, group.size());
                }
                continue;
            }
            // "7*3" writes 7 three times; values go through & 0xff, so 255 and -1 both give 0xFF
            // and 256 gives 0.
            String[] repeat = token.split("\\*");
            int times = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1;
            for (int i = 0; i < times; i++) {
                out.write(Integer.parseInt(repeat[0]) & 0xff);
            }
        }
    }

    private static byte[] rgb(int color) {
        // High byte first: 0x336699 gives 0x33, 0x66, 0x99; bits above the low 24 are ignored.
        return new byte[] { (byte) (color >> 16), (byte) (color >> 8), (byte) color };
    }

    /** An indexed PNG of one flat colour: a one-entry PLTE chunk, every pixel index 0. */
    private static byte[] png(int width, int height, int color) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        // Bit depth 8 and colour type 3 (indexed), then default compression and filter method and
        // no interlace.
        headerData.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", rgb(color));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        // Each row is one filter byte plus one index byte per pixel, all zero, e.g. 4x2 gives 10
        // zero bytes; close finishes the deflate stream before pixels is read.
        deflater.write(new byte[(width + 1) * height]);
        deflater.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        // A chunk is length, type, data, then a CRC taken over type and data only.
        chunk.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        chunk.write(typeBytes);
        chunk.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        // CRC32 returns the unsigned value in a long; the int cast keeps its four bytes for
        // writeInt.
        chunk.writeInt((int) crc.getValue());
    }

    /** The shortest valid MIDI file: one track whose only event is its end. */
    private static byte[] midi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0 };
    }
}
