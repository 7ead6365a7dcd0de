/*
 * Reads plain tables from the data folder and packs them into the binary files the game loads,
 * each written big-endian through a DataOutputStream into the output folder. main fixes both
 * folders in static fields before any step runs. The step order matters because the steps share
 * state: buildImages fills imageIndex and imageSizes, which buildChars and buildFont read, and
 * buildFont fills glyphOf, which buildTexts needs. Any bad row stops the whole build with an
 * exception.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the binary resources that GameScreen loads from the jar root, from the readable sources
 * in the data folder: the images, chars.img, pack0.res, menu.def, fnt0.def, fnt0.umap, keys.res,
 * text0.str and the sounds. Run by the Maven build with the data folder and the output folder.
 */
public final class BuildResources
{
    /**
     * Number of sound files written, named snd0.mid up to snd8.mid.
     */
    public static final int SOUND_COUNT = 9;
    /**
     * Number of text slots; every @ id in texts.txt must be below it, and the header always counts
     * this many texts.
     */
    public static final int TEXT_COUNT = 51;

    /**
     * Set once by main; readTable and write resolve every name against these two, so they are null
     * until main has run.
     */
    private static File dataDir;
    private static File outDir;
    /**
     * Image name, the first column of images.txt, mapped to its position in file order. buildChars
     * finds a character's image here, and a repeated name keeps only the later index.
     */
    private static final Map<String, Integer> imageIndex = new HashMap<String, Integer>();
    /**
     * Width and height of each image by index; index 5 is the sheet buildFont lays the glyphs on.
     */
    private static final List<int[]> imageSizes = new ArrayList<int[]>();
    /**
     * Each char that appears in a glyph group, mapped to that group's glyph index; filled by
     * buildFont and read by buildTexts.
     */
    private static final Map<Character, Integer> glyphOf = new HashMap<Character, Integer>();

    public static void main(final String[] args) throws IOException
    {
        // args[0] is the data folder and args[1] the output folder; with fewer arguments this
        // throws before anything is written.
        dataDir = new File(args[0]);
        outDir = new File(args[1]);
        // The result of mkdirs is not checked, so a folder that cannot be made shows up as an
        // IOException at the first write.
        outDir.mkdirs();
        // Images come first, since chars and font read their sizes, and the font before the texts,
        // which are encoded as glyph indices.
        buildImages();
        buildChars();
        buildFont();
        buildKeys();
        buildMenus();
        buildTexts();
        buildSounds();
    }

    /**
     * Lines of a data file without comments and blank lines, split at white space.
     */
    public static List<String[]> readTable(final String name) throws IOException
    {
        final List<String[]> rows = new ArrayList<String[]>();
        // Every line is read whole as UTF-8. Only lines whose trimmed text starts with # are
        // skipped, so a # after a value is kept as a column.
        for (final String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8))
        {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#"))
            {
                // Trimming first means no empty leading column; for example "a   12 3" gives ["a",
                // "12", "3"].
                rows.add(trimmed.split("\\s+"));
            }
        }
        return rows;
    }

    public static void write(final String name, final byte[] bytes) throws IOException
    {
        // Creates the file or overwrites an existing one of the same name.
        Files.write(new File(outDir, name).toPath(), bytes);
    }

    /**
     * A dash stands for -128, the code's "none".
     */
    public static int number(final String value)
    {
        // Any other value must be a decimal integer or parsing throws. buildMenus writes the
        // result as a single byte, so -128 comes out as 0x80.
        return value.equals("-") ? -128 : Integer.parseInt(value);
    }

    public static void fail(final String message)
    {
        // The exception is unchecked and ends main, leaving only the files written so far.
        throw new IllegalArgumentException(message);
    }

    /**
     * Images 0 to 5 become /n.png, the rest the entries of pack0.res: an int count, count + 1 int
     * offsets, then the entries.
     */
    public static void buildImages() throws IOException
    {
        final List<byte[]> entries = new ArrayList<byte[]>();
        for (final String[] row : readTable("images.txt"))
        {
            // Columns are name, width, height and a hex colour.
            final int width = Integer.parseInt(row[1]);
            final int height = Integer.parseInt(row[2]);
            final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // Parsed in base 16, so "ff0000" gives 16711680; the image type keeps only the RGB
            // bits.
            final int colour = Integer.parseInt(row[3], 16);
            // Every pixel gets the one colour, so each image is a solid rectangle.
            for (int y = 0; y < height; ++y)
            {
                for (int x = 0; x < width; ++x)
                {
                    image.setRGB(x, y, colour);
                }
            }
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // One size is added per row, so the index is the row's position in images.txt.
            final int index = imageSizes.size();
            imageIndex.put(row[0], index);
            imageSizes.add(new int[]{width, height});
            // The first six rows become 0.png to 5.png on their own; every later row goes into the
            // pack.
            if (index < 6)
            {
                write(index + ".png", png.toByteArray());
            }
            else
            {
                entries.add(png.toByteArray());
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The offsets are cumulative; with entries of 100 and 50 bytes the header is count 2 and
        // offsets 0, 100, 150, so entry k spans offset k to offset k + 1 of the data after the
        // table. With six images or fewer the pack holds count 0 and one offset 0.
        out.writeInt(entries.size());
        int offset = 0;
        out.writeInt(offset);
        for (final byte[] entry : entries)
        {
            offset += entry.length;
            out.writeInt(offset);
        }
        for (final byte[] entry : entries)
        {
            out.write(entry);
        }
        write("pack0.res", bytes.toByteArray());
    }

    /**
     * chars.img: a short count, the image bytes, the x, y, width and height shorts, then the
     * sprite set index table and the parts, each set ending with -1.
     */
    public static void buildChars() throws IOException
    {
        final List<int[]> chars = new ArrayList<int[]>();
        final List<Integer> setStarts = new ArrayList<Integer>();
        final List<int[]> parts = new ArrayList<int[]>();
        for (final String[] row : readTable("chars.txt"))
        {
            // A row starting with "char" defines a character; any other first word is read as a
            // sprite set row.
            if (row[0].equals("char"))
            {
                // Character ids must run 0, 1, 2 and so on with no gap, since each is compared
                // with the count so far.
                if (Integer.parseInt(row[1]) != chars.size())
                {
                    fail("character " + row[1] + " is out of order");
                }
                // The image must be named in images.txt, since its index comes from imageIndex.
                final Integer image = imageIndex.get(row[2]);
                final int[] ch = {image, Integer.parseInt(row[3]), Integer.parseInt(row[4]), Integer.parseInt(row[5]), Integer.parseInt(row[6])};
                final int[] size = imageSizes.get(image);
                // The rectangle must lie inside its image: on a 32 by 16 image, x 20 with width 12
                // reaches 32 and passes, while width 13 fails.
                if (ch[1] < 0 || ch[2] < 0 || ch[1] + ch[3] > size[0] || ch[2] + ch[4] > size[1])
                {
                    fail("character " + row[1] + " lies outside image " + row[2]);
                }
                chars.add(ch);
            }
            else
            {
                // A set row's first index must equal the number of sets so far, so the ranges
                // follow on without gaps.
                if (Integer.parseInt(row[1]) != setStarts.size())
                {
                    fail("sprite set " + row[1] + " is out of order");
                }
                // One row defines sets first to last inclusive, each an identical copy of the
                // listed parts; "4 6" gives sets 4, 5 and 6, and three set starts.
                for (int set = Integer.parseInt(row[1]); set <= Integer.parseInt(row[2]); ++set)
                {
                    // Each set starts at the current end of the parts list.
                    setStarts.add(parts.size());
                    for (int i = 3; i < row.length; ++i)
                    {
                        // A part is "c" or "c@x,y"; splitting at @ or a comma gives one or three
                        // fields.
                        final String[] part = row[i].split("[@,]");
                        // The character must come from an earlier char row, or this lookup throws.
                        final int[] ch = chars.get(Integer.parseInt(part[0]));
                        // Without an offset the part is centred: a character 10 wide and 7 high
                        // gets -5 and -3, as Java division rounds toward zero.
                        final int x = part.length > 1 ? Integer.parseInt(part[1]) : -ch[3] / 2;
                        final int y = part.length > 1 ? Integer.parseInt(part[2]) : -ch[4] / 2;
                        parts.add(new int[]{Integer.parseInt(part[0]), x, y});
                    }
                    // The -1 part marks the end of each set.
                    parts.add(new int[]{-1, 0, 0});
                }
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(chars.size());
        // Written column by column, all image bytes, then all x, all y, all widths and all
        // heights, not one record at a time.
        for (int field = 0; field < 5; ++field)
        {
            for (final int[] ch : chars)
            {
                if (field == 0)
                {
                    // The image index takes one byte, so only its low 8 bits are kept.
                    out.writeByte(ch[0]);
                }
                else
                {
                    out.writeShort(ch[field]);
                }
            }
        }
        out.writeShort(setStarts.size());
        for (final int start : setStarts)
        {
            out.writeShort(start);
        }
        out.writeShort(parts.size());
        // Parts follow the same column order: all character shorts, then all x bytes, then all y
        // bytes, so offsets outside -128 to 127 wrap.
        for (int field = 0; field < 3; ++field)
        {
            for (final int[] part : parts)
            {
                if (field == 0)
                {
                    out.writeShort(part[0]);
                }
                else
                {
                    out.writeByte(part[field]);
                }
            }
        }
        write("chars.img", bytes.toByteArray());
    }

    /**
     * fnt0.def: an unsigned byte count, the glyphs' x, y and width bytes, then ascent, descent
     * and leading. fnt0.umap: an unsigned short count, then each glyph's chars as UTF.
     */
    public static void buildFont() throws IOException
    {
        final Map<String, int[]> settings = new HashMap<String, int[]>();
        final List<String> groups = new ArrayList<String>();
        for (final String[] row : readTable("font.txt"))
        {
            // A "glyphs" row lists groups, each a string of chars drawn with one glyph; every
            // other row names a setting with integer values.
            if (row[0].equals("glyphs"))
            {
                for (int i = 1; i < row.length; ++i)
                {
                    groups.add(row[i]);
                }
            }
            else
            {
                final int[] values = new int[row.length - 1];
                for (int i = 1; i < row.length; ++i)
                {
                    values[i - 1] = Integer.parseInt(row[i]);
                }
                settings.put(row[0], values);
            }
        }
        // cell and glyph must be present in font.txt, each with a width then a height; space and
        // leading are read below.
        final int[] cell = settings.get("cell");
        final int[] glyph = settings.get("glyph");
        // Glyphs are laid out on image 5, the last image written as a separate png.
        final int[] sheet = imageSizes.get(5);
        // Columns fit within at most 127 pixels so each x stays a positive byte; a 96 wide sheet
        // with 8 wide cells gives 12 columns.
        final int columns = Math.min(127, sheet[0]) / cell[0];
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(groups.size());
        for (int i = 0; i < groups.size(); ++i)
        {
            // Glyph i sits at column i % columns; with 12 columns and 8 wide cells, glyph 13 is at
            // x 8.
            out.writeByte(i % columns * cell[0]);
        }
        for (int i = 0; i < groups.size(); ++i)
        {
            // Glyph 13 in that layout is on row 1, at y equal to one cell height. Its bottom must
            // stay within min(127, sheet height), and there must be fewer than 127 groups.
            final int y = i / columns * cell[1];
            if (y + glyph[1] > Math.min(127, sheet[1]) || groups.size() >= 127)
            {
                fail("the glyphs do not fit the sheet");
            }
            out.writeByte(y);
        }
        for (int i = 0; i < groups.size(); ++i)
        {
            // Every glyph gets the same width, the first glyph value.
            out.writeByte(glyph[0]);
        }
        // The three closing bytes take the glyph height and then the first values of the space and
        // leading rows.
        out.writeByte(glyph[1]);
        out.writeByte(settings.get("space")[0]);
        out.writeByte(settings.get("leading")[0]);
        write("fnt0.def", bytes.toByteArray());
        // The DataOutputStream writes straight through to bytes, so emptying the buffer lets the
        // same stream start fnt0.umap from nothing.
        bytes.reset();
        out.writeShort(groups.size());
        for (int i = 0; i < groups.size(); ++i)
        {
            // writeUTF puts a two byte length before the group's modified UTF-8 bytes.
            out.writeUTF(groups.get(i));
            for (final char c : groups.get(i).toCharArray())
            {
                // A char listed in two groups ends up mapped to the later group.
                glyphOf.put(c, i);
            }
        }
        write("fnt0.umap", bytes.toByteArray());
    }

    /**
     * keys.res: three key codes for each of the 15 action indices, 0 where unbound.
     */
    public static void buildKeys() throws IOException
    {
        // 15 actions times 3 keys; slots for an action without a row, or beyond its codes, stay 0.
        final byte[] keys = new byte[45];
        for (final String[] row : readTable("keys.txt"))
        {
            for (int i = 1; i < row.length; ++i)
            {
                // Row "2 50 52" sets bytes 6 and 7 to 50 and 52 and leaves byte 8 at 0. An action
                // above 14 or more than three codes falls outside the array, and each code keeps
                // only its low 8 bits.
                keys[Integer.parseInt(row[0]) * 3 + i - 1] = (byte) Integer.parseInt(row[i]);
            }
        }
        write("keys.res", keys);
    }

    /**
     * menu.def: a short count 8, eight short lengths, then the scene table, the four menus and
     * the three setting value lists.
     */
    public static void buildMenus() throws IOException
    {
        final List<byte[]> arrays = new ArrayList<byte[]>();
        final ByteArrayOutputStream scenes = new ByteArrayOutputStream();
        for (final String[] row : readTable("menu.txt"))
        {
            // All scene rows add to one shared buffer, so their values join into one table; every
            // other row becomes an array of its own.
            final ByteArrayOutputStream values = row[0].equals("scene") ? scenes : new ByteArrayOutputStream();
            // Scene rows skip their second column as well as the first.
            for (int i = row[0].equals("scene") ? 2 : 1; i < row.length; ++i)
            {
                // The byte write keeps the low 8 bits, so "-" becomes 0x80 and -1 becomes 0xFF.
                values.write(number(row[i]));
            }
            if (values != scenes)
            {
                arrays.add(values.toByteArray());
            }
        }
        // The scene table is put first, so it is always array 0 wherever its rows appear in
        // menu.txt.
        arrays.add(0, scenes.toByteArray());
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // The count is one more than the number of non-scene rows, so a header count of 8 needs
        // seven of them.
        out.writeShort(arrays.size());
        for (final byte[] array : arrays)
        {
            out.writeShort(array.length);
        }
        for (final byte[] array : arrays)
        {
            out.write(array);
        }
        write("menu.def", bytes.toByteArray());
    }

    /**
     * text0.str: an unsigned short count, the short offsets, an unsigned short length, then the
     * glyph bytes. A line break becomes -2 and a space -1, the byte of a char the font lacks.
     */
    public static void buildTexts() throws IOException
    {
        final String[] texts = new String[TEXT_COUNT];
        // Stays -1 until the first @ line, so a text line before any @ would index -1 and throw.
        int id = -1;
        // Unlike readTable, no line is skipped here: blank lines and lines starting with # become
        // part of the current text.
        for (final String line : Files.readAllLines(new File(dataDir, "texts.txt").toPath(), StandardCharsets.UTF_8))
        {
            if (line.startsWith("@"))
            {
                id = Integer.parseInt(line.substring(1).trim());
            }
            else
            {
                // Lines join with a line break, so "@3", "Hello", "World" make text 3
                // "Hello\nWorld"; a repeated id appends to its earlier text.
                texts[id] = texts[id] == null ? line : texts[id] + "\n" + line;
            }
        }
        final ByteArrayOutputStream glyphs = new ByteArrayOutputStream();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXT_COUNT);
        for (int i = 0; i < TEXT_COUNT; ++i)
        {
            // Each text's offset is the glyph bytes written before it, so text i spans from its
            // offset to the next one, or to the total length for the last. A missing text is empty
            // and shares the next offset.
            out.writeShort(glyphs.size());
            // Trimming drops leading and trailing blank lines and spaces.
            final String text = texts[i] == null ? "" : texts[i].trim();
            for (final char c : text.toCharArray())
            {
                if (c != '\n' && c != ' ' && !glyphOf.containsKey(c))
                {
                    fail("text " + i + " has '" + c + "', which the font lacks");
                }
                // Written as single bytes, so -2 is stored as 0xFE and -1 as 0xFF.
                glyphs.write(c == '\n' ? -2 : c == ' ' ? -1 : glyphOf.get(c));
            }
        }
        // Total glyph length, which closes the last text's span.
        out.writeShort(glyphs.size());
        out.write(glyphs.toByteArray());
        write("text0.str", bytes.toByteArray());
    }

    /**
     * Silent MIDI files: a format 0 header with 96 ticks a quarter note, and one track holding
     * only its end.
     */
    public static void buildSounds() throws IOException
    {
        // The same 26 bytes are written under every sound name.
        final byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 0; i < SOUND_COUNT; ++i)
        {
            write("snd" + i + ".mid", midi);
        }
    }
}
