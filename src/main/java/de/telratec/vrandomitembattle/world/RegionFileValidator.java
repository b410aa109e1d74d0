/*
 * Checks Anvil region files for structural damage by reading each file's location table, tracking
 * which 4096-byte sectors every non-empty chunk slot claims, and checking each claimed chunk's
 * stored length and compression byte. validateWorld walks a directory tree and passes each .mca
 * file to validateRegionFile, stopping at the first failure with the relative path prepended. For
 * files inside a directory named region, chunks that are not external and use compression types 1
 * to 3 are decompressed. Their NBT is walked by readCompound and readPayload, which share one
 * Coordinates holder that collects xPos and zPos for comparison with the slot's expected chunk
 * position.
 */
package de.telratec.vrandomitembattle.world;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Structural validation for Anvil region files. This is not enough to prove
 * that every saved entity is valid, but it catches truncated files, invalid
 * offsets, overlapping sectors, missing external chunk data, mismatched chunk
 * coordinates and malformed NBT.
 */
final class RegionFileValidator {
    private static final int SECTOR_BYTES = 4096;
    private static final int HEADER_BYTES = SECTOR_BYTES * 2;
    private static final int LOCATION_COUNT = 1024;
    private static final int MAX_NBT_DEPTH = 64;
    /**
     * These limits apply to every NBT collection length and to the total decompressed bytes of one
     * chunk, so a corrupted length or an oversized payload raises an IOException instead of
     * exhausting memory or time.
     */
    private static final int MAX_NBT_COLLECTION_LENGTH = 16 * 1024 * 1024;
    private static final long MAX_DECOMPRESSED_CHUNK_BYTES = 64L * 1024L * 1024L;
    /**
     * The groups capture the signed region X and Z. matches() requires the whole filename to fit,
     * so a name such as r.1.mca is rejected.
     */
    private static final Pattern REGION_NAME = Pattern.compile(
            "r\\.(-?\\d+)\\.(-?\\d+)\\.mca", Pattern.CASE_INSENSITIVE);

    private RegionFileValidator() {}

    /**
     * Throws if the path is not a directory. Every .mca file found at any depth is validated, so
     * one whose name does not match the region pattern makes the whole world fail.
     */
    static void validateWorld(Path world) throws IOException {
        if (!Files.isDirectory(world)) {
            throw new IOException("World directory does not exist: " + world);
        }

        final List<Path> regionFiles;
        // The walk is collected into a list inside try-with-resources, so the directory stream is
        // closed before any region file is opened.
        try (Stream<Path> paths = Files.walk(world)) {
            regionFiles = paths
                    .filter(Files::isRegularFile)
                    .filter(RegionFileValidator::isRegionFile)
                    .toList();
        }

        for (Path regionFile : regionFiles) {
            try {
                validateRegionFile(regionFile);
            } catch (IOException exception) {
                // Only the first failing file is reported; its path relative to the world is
                // prepended, and the cause is kept.
                throw new IOException("Region-file validation failed for "
                        + world.relativize(regionFile) + ": "
                        + exception.getMessage(), exception);
            }
        }
    }

    static void validateRegionFile(Path regionFile) throws IOException {
        final Matcher name = REGION_NAME.matcher(regionFile.getFileName().toString());
        if (!name.matches()) {
            throw new IOException("Invalid region filename.");
        }

        final int regionX;
        final int regionZ;
        // Digits outside the int range, for example r.99999999999.0.mca, make parseInt throw, and
        // that is reported as an IOException like every other failure here.
        try {
            regionX = Integer.parseInt(name.group(1));
            regionZ = Integer.parseInt(name.group(2));
        } catch (NumberFormatException exception) {
            throw new IOException("Region coordinates are outside the supported integer range.", exception);
        }

        final long size = Files.size(regionFile);
        if (size < HEADER_BYTES) {
            throw new IOException("File is shorter than the " + HEADER_BYTES + "-byte Anvil header.");
        }

        // Rounds up to whole sectors, so a partial last sector counts: an 8193-byte file gives
        // (8193 + 4095) / 4096 = 3 sectors. toIntExact turns a count too large for an int into an
        // ArithmeticException, which is caught below.
        final int sectorCount = Math.toIntExact((size + SECTOR_BYTES - 1L) / SECTOR_BYTES);
        final boolean[] occupied = new boolean[sectorCount];
        // The two header sectors are marked as used, so no chunk may claim them.
        occupied[0] = true;
        occupied[1] = true;

        // Only the first header sector, holding the 1024 four-byte location entries, is read.
        final ByteBuffer locations = ByteBuffer.allocate(SECTOR_BYTES).order(ByteOrder.BIG_ENDIAN);
        try (FileChannel channel = FileChannel.open(regionFile, StandardOpenOption.READ)) {
            readFully(channel, locations, 0L);
            locations.flip();

            // Coordinates are only parsed for files whose parent directory is named region,
            // compared case-insensitively; files elsewhere get the structural checks only.
            final boolean terrain = regionFile.getParent() != null
                    && regionFile.getParent().getFileName().toString().equalsIgnoreCase("region");
            for (int index = 0; index < LOCATION_COUNT; index++) {
                final int location = locations.getInt();
                // A zero entry marks an empty slot and claims no sectors.
                if (location == 0) {
                    continue;
                }

                // The top 24 bits give the starting sector and the low 8 bits the sector count.
                // For example, 0x00000302 means sectors 3 and 4, so endSector is 5 and the file
                // must span at least 5 sectors.
                final int sectorOffset = location >>> 8;
                final int allocatedSectors = location & 0xFF;
                if (sectorOffset < 2 || allocatedSectors == 0) {
                    throw new IOException("Chunk slot " + index + " has an invalid sector location.");
                }

                final long endSector = (long) sectorOffset + allocatedSectors;
                if (endSector > sectorCount) {
                    throw new IOException("Chunk slot " + index + " points beyond the end of the file.");
                }

                // Sectors are marked as each slot is read, so any slot that reuses a sector
                // already claimed by an earlier slot in the table is rejected.
                for (int sector = sectorOffset; sector < endSector; sector++) {
                    if (occupied[sector]) {
                        throw new IOException("Chunk slot " + index + " overlaps an already allocated sector.");
                    }
                    occupied[sector] = true;
                }

                validateChunk(channel, regionFile, index, regionX, regionZ,
                        sectorOffset, allocatedSectors, terrain);
            }
        } catch (ArithmeticException exception) {
            throw new IOException("Region file is too large to validate safely.", exception);
        }
    }

    /**
     * Reads the 4-byte length and the 1-byte compression type at the start of the slot's first
     * sector and checks them against the allocation and the file size. It then either checks for
     * the external file or, for terrain, decompresses the payload to compare coordinates.
     */
    private static void validateChunk(FileChannel channel, Path regionFile, int index,
                                      int regionX, int regionZ, int sectorOffset,
                                      int allocatedSectors, boolean terrain) throws IOException {
        final long chunkOffset = (long) sectorOffset * SECTOR_BYTES;
        final ByteBuffer prefix = ByteBuffer.allocate(Integer.BYTES + Byte.BYTES)
                .order(ByteOrder.BIG_ENDIAN);
        readFully(channel, prefix, chunkOffset);
        prefix.flip();

        final int length = prefix.getInt();
        final int compression = prefix.get() & 0xFF;
        // The stored length counts the compression byte plus the payload but not the length field
        // itself, so a one-sector chunk may declare at most 4096 - 4 = 4092 bytes.
        if (length < 1 || length > allocatedSectors * SECTOR_BYTES - Integer.BYTES) {
            throw new IOException("Chunk slot " + index + " has an invalid stored length of " + length + " bytes.");
        }
        // The allocation check cannot catch a short final sector, because sectorCount rounds up;
        // this compares the real end of the payload with the file size.
        if (chunkOffset + Integer.BYTES + length > channel.size()) {
            throw new IOException("Chunk slot " + index + " is truncated before its stored payload ends.");
        }

        // The high bit flags a payload stored outside the region file. The low seven bits are the
        // compression type, which is accepted only from 1 to 4.
        final boolean external = (compression & 0x80) != 0;
        final int compressionType = compression & 0x7F;
        if (compressionType < 1 || compressionType > 4) {
            throw new IOException("Chunk slot " + index + " uses unknown compression type " + compressionType + ".");
        }

        // Slots run row by row, 32 per row: slot 33 in region (-1, 0) expects X = -32 + 1 = -31
        // and Z = 0 + 1 = 1.
        final int expectedX = regionX * 32 + (index & 31);
        final int expectedZ = regionZ * 32 + (index >>> 5);
        if (external) {
            // For external chunks only the existence and non-zero size of the sibling c.X.Z.mcc
            // file are checked; its contents are not parsed.
            final Path externalFile = regionFile.resolveSibling("c." + expectedX + "." + expectedZ + ".mcc");
            if (!Files.isRegularFile(externalFile) || Files.size(externalFile) == 0L) {
                throw new IOException("Chunk slot " + index + " references missing external data "
                        + externalFile.getFileName() + ".");
            }
            return;
        }

        if (!terrain || compressionType == 4) {
            // Only terrain chunks stored as GZIP, zlib or uncompressed are
            // parsed for their coordinates.
            return;
        }

        // The payload excludes the compression byte already counted in length, so it starts five
        // bytes into the sector and is length - 1 bytes long.
        final byte[] compressed = new byte[length - 1];
        final ByteBuffer payload = ByteBuffer.wrap(compressed);
        readFully(channel, payload, chunkOffset + Integer.BYTES + Byte.BYTES);
        final Coordinates coordinates = readCoordinates(compressed, compressionType);
        // A field stays null unless an int tag with that name was read.
        if (coordinates.x == null || coordinates.z == null) {
            throw new IOException("Chunk slot " + index + " has no readable xPos/zPos coordinates.");
        }
        if (coordinates.x != expectedX || coordinates.z != expectedZ) {
            throw new IOException("Chunk slot " + index + " expects [" + expectedX + ", " + expectedZ
                    + "] but contains [" + coordinates.x + ", " + coordinates.z + "].");
        }
    }

    /**
     * Wraps the payload in the decompressor for its type, caps the decompressed size, requires a
     * compound root, discards the root's name and walks the whole root compound. Malformed NBT
     * anywhere in that compound therefore fails validation, not only near xPos and zPos.
     */
    private static Coordinates readCoordinates(byte[] payload, int compressionType) throws IOException {
        final InputStream source = new ByteArrayInputStream(payload);
        final InputStream decompressed = switch (compressionType) {
            case 1 -> new GZIPInputStream(source);
            case 2 -> new InflaterInputStream(source);
            case 3 -> source;
            default -> throw new IOException("Unsupported compression type " + compressionType + ".");
        };

        final Coordinates coordinates = new Coordinates();
        // The limit sits between the decompressor and DataInputStream, so it counts decompressed
        // bytes, including those skipped through skipNBytes.
        try (DataInputStream input = new DataInputStream(
                new LimitedInputStream(decompressed, MAX_DECOMPRESSED_CHUNK_BYTES))) {
            final int rootType = input.readUnsignedByte();
            if (rootType != 10) {
                throw new IOException("Chunk NBT root is not a compound tag.");
            }
            readString(input);
            readCompound(input, coordinates, 0);
        }
        return coordinates;
    }

    /**
     * Reads named tags until a type 0 END byte. Both this method and readPayload add one to depth,
     * so each nested compound adds two levels: the root compound is at 0 and a compound inside it
     * at 2.
     */
    private static void readCompound(DataInputStream input, Coordinates coordinates, int depth) throws IOException {
        checkDepth(depth);
        while (true) {
            final int type = input.readUnsignedByte();
            if (type == 0) {
                return;
            }
            final String name = readString(input);
            readPayload(input, type, name, coordinates, depth + 1);
        }
    }

    /**
     * Consumes one tag payload of the given type, skipping arrays and strings without buffering
     * them.
     */
    private static void readPayload(DataInputStream input, int type, String name,
                                    Coordinates coordinates, int depth) throws IOException {
        checkDepth(depth);
        switch (type) {
            case 1 -> input.readByte();
            case 2 -> input.readShort();
            case 3 -> {
                final int value = input.readInt();
                // Only int tags are captured, at any nesting depth, so a later int named xPos
                // anywhere in the tree overwrites an earlier one. List elements pass a null name
                // and never match.
                if ("xPos".equals(name)) {
                    coordinates.x = value;
                }
                if ("zPos".equals(name)) {
                    coordinates.z = value;
                }
            }
            case 4 -> input.readLong();
            case 5 -> input.readFloat();
            case 6 -> input.readDouble();
            case 7 -> input.skipNBytes(checkedLength(input.readInt(), "byte array"));
            case 8 -> input.skipNBytes(checkedLength(input.readUnsignedShort(), "string"));
            case 9 -> {
                final int childType = input.readUnsignedByte();
                final int length = checkedLength(input.readInt(), "list");
                // A list whose element type is END is accepted only when it is empty.
                if (childType == 0 && length > 0) {
                    throw new IOException("NBT list has END elements.");
                }
                for (int index = 0; index < length; index++) {
                    readPayload(input, childType, null, coordinates, depth + 1);
                }
            }
            case 10 -> readCompound(input, coordinates, depth + 1);
            // Element counts become byte counts in long arithmetic; the largest allowed count, 16
            // Mi, times 8 gives 128 MiB.
            case 11 -> input.skipNBytes(Math.multiplyExact(checkedLength(input.readInt(), "int array"), 4L));
            case 12 -> input.skipNBytes(Math.multiplyExact(checkedLength(input.readInt(), "long array"), 8L));
            default -> throw new IOException("Unknown NBT tag type " + type + ".");
        }
    }

    /**
     * readNBytes returns fewer bytes at end of stream instead of throwing, so the length is
     * compared.
     */
    private static String readString(DataInputStream input) throws IOException {
        final int length = input.readUnsignedShort();
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new IOException("Unexpected end of NBT string.");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int checkedLength(int length, String kind) throws IOException {
        if (length < 0 || length > MAX_NBT_COLLECTION_LENGTH) {
            throw new IOException("Invalid NBT " + kind + " length " + length + ".");
        }
        return length;
    }

    private static void checkDepth(int depth) throws IOException {
        if (depth > MAX_NBT_DEPTH) {
            throw new IOException("NBT nesting is deeper than " + MAX_NBT_DEPTH + ".");
        }
    }

    /**
     * Positional reads leave the channel's own position unchanged, and the loop runs until the
     * buffer is full. A read of zero bytes is treated as an error so the loop cannot spin forever.
     */
    private static void readFully(FileChannel channel, ByteBuffer target, long position) throws IOException {
        long current = position;
        while (target.hasRemaining()) {
            final int read = channel.read(target, current);
            if (read < 0) {
                throw new IOException("Unexpected end of region file.");
            }
            if (read == 0) {
                throw new IOException("Could not progress while reading region file.");
            }
            current += read;
        }
    }

    /**
     * Only the extension is checked here, case-insensitively; validateRegionFile checks the full
     * name later.
     */
    private static boolean isRegionFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mca");
    }

    /**
     * Holds the last xPos and zPos int values seen while walking one chunk's NBT; null means the
     * value was not found.
     */
    private static final class Coordinates {
        private Integer x;
        private Integer z;
    }

    /**
     * Counts decompressed bytes returned by read or skipped and throws once more than the maximum
     * has been passed.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long maximum;
        /**
         * Running total of bytes read or skipped through this stream.
         */
        private long consumed;

        private LimitedInputStream(InputStream source, long maximum) {
            super(source);
            this.maximum = maximum;
        }

        @Override
        public int read() throws IOException {
            final int value = super.read();
            // A value of -1 signals end of stream and is not counted.
            if (value >= 0) {
                account(1L);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            final int read = super.read(buffer, offset, length);
            if (read > 0) {
                account(read);
            }
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            final long skipped = super.skip(count);
            if (skipped > 0) {
                account(skipped);
            }
            return skipped;
        }

        /**
         * The total is checked after adding, so the call that passes the maximum throws after its
         * bytes have already been read.
         */
        private void account(long amount) throws IOException {
            consumed += amount;
            if (consumed > maximum) {
                throw new IOException("Decompressed chunk data exceeds the safety limit.");
            }
        }
    }
}
