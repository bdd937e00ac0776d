/*
 * Tests VoiceProtocol against wire bytes built by hand as hex. A packet is four fixed bytes, a
 * 4-byte type and a 4-byte total length that counts its 12-byte header, followed by fields. Each
 * field or nested structure is a 4-byte key, a 4-byte content length and the content. The tests
 * cover the dump-file checker in main, parsing and rejection in setBytes, getBytes round trips and
 * key lookup in any case.
 */
package br.com.elvodor.protocols;

import static org.junit.Assert.*;

import br.com.elvodor.util.FieldNotFoundException;
import br.com.elvodor.util.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class VoiceProtocolTest {
    /** A field or structure of the given key holding the given hex content, as hex. */
    static String struct(int key, String content)
    {
        // Key and byte length each take 8 hex digits, and the length is half the hex length. For
        // example, struct(1, "61") gives "00000001" + "00000001" + "61".
        return String.format("%08x%08x", key, content.length() / 2) + content;
    }

    /** A field of the given key holding the chars of value, one byte each, as hex. */
    static String field(int key, String value)
    {
        StringBuilder hex = new StringBuilder();
        // Each char gives two hex digits only while it is below 256, which holds for every value
        // these tests pass.
        for (char c : value.toCharArray()) hex.append(String.format("%02x", (int) c));
        return struct(key, hex.toString());
    }

    /** A packet of the given type holding the given fields, as hex. */
    static String packet(int type, String fields)
    {
        // For example, packet(1, field(1, "a")) has a 9-byte field, so its length is 12 + 9 = 21,
        // which is 0x15.
        return String.format("5a594b54%08x%08x", type, 12 + fields.length() / 2) + fields;
    }

    static ByteBuffer bytes(String hex)
    {
        // The leading 01 byte keeps leading zero bytes that BigInteger would otherwise drop, and
        // it keeps the value positive so no sign byte is added. The wrap offset then skips it.
        byte[] b = new BigInteger("01" + hex, 16).toByteArray();
        // slice makes position 0 the first real byte, so later position checks count from the
        // packet data.
        return ByteBuffer.wrap(b, 1, b.length - 1).slice();
    }

    @Test
    public void dumpCheckerLogsEachValidPacket() throws Exception
    {
        File dump = File.createTempFile("dump", ".txt");
        String longValue = new String(new char[130]).replace('\0', 'b');
        // Between the valid packets sit the junk "0102zz" and a type-11 packet; only the three
        // packets of types 1, 2 and 3 are expected in the log. Keys 140, 1000 and 2001 read back
        // as KEY, PID and REC.
        String hex = packet(1, field(1, "a")) + "0102zz" + packet(11, field(1, "x"))
            + packet(2, field(140, "k") + field(1000, "x") + struct(2001, field(1, "c")))
            + packet(3, field(2, longValue));
        // Bytes are written space-separated, 16 per line, since 48 chars hold 16 "xx " groups.
        Files.write(dump.toPath(), hex.replaceAll("(..)", "$1 ").replaceAll("(.{48})", "$1\n").getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stdout is captured so the printed count of valid packets can be checked.
        System.setOut(new PrintStream(printed));
        try {
            VoiceProtocol.main(new String[] {dump.getPath()});
        } finally {
            System.setOut(out);
            dump.delete();
        }
        // The checker writes each valid packet, in text form, to this file in the working
        // directory.
        File log = new File("test-log.txt");
        assertEquals(Arrays.asList("((Packet:1)(CLR:a))", "((Packet:2)(KEY:k)(PID:x)(REC:((Packet:0)(CLR:c))))",
            "((Packet:3)(CLD:" + longValue + "))"), Files.readAllLines(log.toPath()));
        assertTrue(log.delete());
        assertTrue(printed.toString().contains("Bilhetes validos: 3"));
    }

    @Test
    public void setBytesParsesFieldsAndRejectsIncompleteOrInvalidPackets()
    {
        VoiceProtocol p = new VoiceProtocol();
        assertTrue(p.setBytes(bytes(packet(3, field(1, "abc") + field(1000, "x") + struct(2001, field(2, "def"))))));
        assertEquals(3, p.get("Packet").getInt());
        assertEquals("abc", p.get("CLR").getString());
        assertEquals("x", p.get("PID").getString());
        assertEquals("def", ((Protocol) p.get("REC").getValue()).get("CLD").getString());

        String whole = "0102" + packet(1, field(1, "abc"));
        // The last byte is dropped. setBytes returns false and consumes only the two leading
        // bytes, so the incomplete packet stays in the buffer.
        ByteBuffer incomplete = bytes(whole.substring(0, whole.length() - 2));
        assertFalse(p.setBytes(incomplete));
        assertEquals(2, incomplete.position());

        // A field with key 207 makes the whole packet be rejected.
        assertFalse(p.setBytes(bytes(packet(1, field(207, "x")))));
    }

    @Test
    public void getBytesBuildsWhatSetBytesReads()
    {
        // Both fields share the key REC, so below they are read by index, where 1 and 2 are the
        // first and second.
        Protocol table = new VoiceProtocol().add("REC", new VoiceProtocol().add("CLD", "22"))
            .add("REC", new VoiceProtocol().add("CLD", "33"));
        // The char in "São" maps to one ISO-8859-1 byte, so CLR comes back unchanged.
        Protocol sent = new VoiceProtocol().add("Packet", 4).add("CLR", "S\u00e3o Paulo")
            .add("CLD", "\ud83d\ude00").add("TBL", table);
        VoiceProtocol read = new VoiceProtocol();
        assertTrue(read.setBytes(sent.getBytes()));
        assertEquals("S\u00e3o Paulo", read.get("CLR").getString());
        // A char that ISO-8859-1 cannot map is sent as one '?' byte.
        assertEquals("?", read.get("CLD").getString());
        Protocol readTable = (Protocol) read.get("TBL").getValue();
        assertEquals("22", ((Protocol) readTable.get(1).getValue()).get("CLD").getString());
        assertEquals("33", ((Protocol) readTable.get(2).getValue()).get("CLD").getString());

        // Key 155 has the same name as key 54, and is written back as 155.
        assertTrue(read.setBytes(bytes(packet(1, field(155, "x")))));
        // Offset 12 is the first field's key, right after the 12-byte packet header.
        assertEquals(155, read.getBytes().getInt(12));
    }

    @Test
    public void fieldsAreFoundByKeyInAnyCase()
    {
        Protocol p = new VoiceProtocol().add("CLR", "1").add("cld", 2);
        assertEquals("1", p.get("clr").getString());
        // replace changes CLD and adds DEV, which is absent. After CLR is removed, the fields left
        // are CLD and DEV, hence a count of 2.
        p.replace("CLD", "3").replace("DEV", "4");
        assertEquals("3", p.get("Cld").getString());
        p.remove("Clr");
        assertEquals(2, p.getFieldCount());
        try {
            p.get("CLR");
            fail();
        } catch (FieldNotFoundException ex) {
            assertTrue(ex.getMessage().contains("CLR"));
        }
    }
}
