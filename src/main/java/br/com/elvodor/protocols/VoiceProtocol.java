/*
 * Converts between a binary packet format and a list of named fields. setBytes scans a buffer for
 * the packet identifier, reads a 12-byte header of identifier, type and total length, then reads
 * key, length and value fields; getLength and getBytes write the same layout back from the field
 * list. Keys below 1000 index VP_DATA, keys from 1000 index VP_SPECIAL_DATA, and keys from 2000
 * index VP_STRUCTURES, whose values are nested packets parsed by a recursive call. The inherited
 * fields list and consumedLength hold the state of the last parse, and the packet type sits in a
 * field named Packet that getBytes needs for the header.
 */
package br.com.elvodor.protocols;

import br.com.elvodor.util.Field;
import br.com.elvodor.util.FieldNotFoundException;
import br.com.elvodor.util.Protocol;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Parser and serializer for voice protocol packets
 */
public class VoiceProtocol extends Protocol {
	/** Packet identifier */
	private static final int VP_ID = 1515801428;
	/** Packet header length */
	private static final int VP_HEADER_LENGTH = 12;
	/** Field header length */
	private static final int VP_FIELD_HEADER_LENGTH = 8;

	/** Field identification strings */
	private static final String[] VP_DATA = new String[207];

	static {
		// Array index is the field key number used on the wire, from 1 to 206. Index 0 stays null
		// because key 0 ends a field list instead of naming a field. A few names appear under two
		// numbers, such as CFT at 54 and 155.
		VP_DATA[1] = "CLR";
		VP_DATA[2] = "CLD";
		VP_DATA[3] = "CLS";
		VP_DATA[4] = "DEV";
		VP_DATA[5] = "CAL";
		VP_DATA[6] = "BTO";
		VP_DATA[7] = "BFR";
		VP_DATA[8] = "ITP";
		VP_DATA[9] = "IVR";
		VP_DATA[10] = "CID";
		VP_DATA[11] = "SCR";
		VP_DATA[12] = "QSZ";
		VP_DATA[13] = "MQU";
		VP_DATA[14] = "AQT";
		VP_DATA[15] = "LAG";
		VP_DATA[16] = "AAG";
		VP_DATA[17] = "WAG";
		VP_DATA[18] = "NRA";
		VP_DATA[19] = "ABC";
		VP_DATA[20] = "OVC";
		VP_DATA[21] = "NRC";
		VP_DATA[22] = "ACT";
		VP_DATA[23] = "ATT";
		VP_DATA[24] = "APT";
		VP_DATA[25] = "LWT";
		VP_DATA[26] = "EWT";
		VP_DATA[27] = "SML";
		VP_DATA[28] = "PRI";
		VP_DATA[29] = "CDU";
		VP_DATA[30] = "CDT";
		VP_DATA[31] = "MAT";
		VP_DATA[32] = "ANS";
		VP_DATA[33] = "BCO";
		VP_DATA[34] = "RRU";
		VP_DATA[35] = "MCD";
		VP_DATA[36] = "MCC";
		VP_DATA[37] = "DTO";
		VP_DATA[38] = "DST";
		VP_DATA[39] = "OST";
		VP_DATA[40] = "NCI";
		VP_DATA[41] = "TIM";
		VP_DATA[42] = "SEM";
		VP_DATA[43] = "AST";
		VP_DATA[44] = "AID";
		VP_DATA[45] = "CST";
		VP_DATA[46] = "CAU";
		VP_DATA[47] = "NDO";
		VP_DATA[48] = "FWT";
		VP_DATA[49] = "FDN";
		VP_DATA[50] = "MWO";
		VP_DATA[51] = "CTO";
		VP_DATA[52] = "AGR";
		VP_DATA[53] = "SST";
		VP_DATA[54] = "CFT";
		VP_DATA[55] = "FFT";
		VP_DATA[56] = "AFT";
		VP_DATA[57] = "MFT";
		VP_DATA[58] = "PVD";
		VP_DATA[59] = "CPN";
		VP_DATA[60] = "GRP";
		VP_DATA[61] = "CCT";
		VP_DATA[62] = "ATK";
		VP_DATA[63] = "ADD";
		VP_DATA[64] = "PRT";
		VP_DATA[65] = "DSN";
		VP_DATA[66] = "FMT";
		VP_DATA[67] = "MDT";
		VP_DATA[68] = "LCP";
		VP_DATA[69] = "RMP";
		VP_DATA[70] = "USR";
		VP_DATA[71] = "DSC";
		VP_DATA[72] = "EER";
		VP_DATA[73] = "DPO";
		VP_DATA[74] = "DSO";
		VP_DATA[75] = "CPO";
		VP_DATA[76] = "CSO";
		VP_DATA[77] = "CB1";
		VP_DATA[78] = "CB2";
		VP_DATA[79] = "CB3";
		VP_DATA[80] = "CB4";
		VP_DATA[81] = "CB5";
		VP_DATA[82] = "CB6";
		VP_DATA[83] = "CB7";
		VP_DATA[84] = "CB8";
		VP_DATA[85] = "CB9";
		VP_DATA[86] = "C10";
		VP_DATA[87] = "VNA";
		VP_DATA[88] = "VNB";
		VP_DATA[89] = "VCA";
		VP_DATA[90] = "VNL";
		VP_DATA[91] = "VDT";
		VP_DATA[92] = "VHR";
		VP_DATA[93] = "VDS";
		VP_DATA[94] = "VFE";
		VP_DATA[95] = "VWU";
		VP_DATA[96] = "VRS";
		VP_DATA[97] = "VBF";
		VP_DATA[98] = "VBT";
		VP_DATA[99] = "VIT";
		VP_DATA[100] = "VMU";
		VP_DATA[101] = "VFR";
		VP_DATA[102] = "BDU";
		VP_DATA[103] = "RPT";
		VP_DATA[104] = "TBU";
		VP_DATA[105] = "AFI";
		VP_DATA[106] = "SPT";
		VP_DATA[107] = "SPR";
		VP_DATA[108] = "SPL";
		VP_DATA[109] = "SAR";
		VP_DATA[110] = "SEL";
		VP_DATA[111] = "UFP";
		VP_DATA[112] = "SER";
		VP_DATA[113] = "SVS";
		VP_DATA[114] = "SPW";
		VP_DATA[115] = "VTF";
		VP_DATA[116] = "VSS";
		VP_DATA[117] = "VUD";
		VP_DATA[118] = "VES";
		VP_DATA[119] = "VTT";
		VP_DATA[120] = "LNG";
		VP_DATA[121] = "CRS";
		VP_DATA[122] = "WVB";
		VP_DATA[123] = "RER";
		VP_DATA[124] = "RET";
		VP_DATA[125] = "CPE";
		VP_DATA[126] = "CPT";
		VP_DATA[127] = "NIQ";
		VP_DATA[128] = "NIS";
		VP_DATA[129] = "ECD";
		VP_DATA[130] = "LST";
		VP_DATA[131] = "GNA";
		VP_DATA[132] = "PRN";
		VP_DATA[133] = "PRV";
		VP_DATA[134] = "PLS";
		VP_DATA[135] = "SPP";
		VP_DATA[136] = "DTI";
		VP_DATA[137] = "TBN";
		VP_DATA[138] = "TRN";
		VP_DATA[139] = "ASS";
		VP_DATA[140] = "KEY";
		VP_DATA[141] = "LIN";
		VP_DATA[142] = "ANM";
		VP_DATA[143] = "CNC";
		VP_DATA[144] = "URN";
		VP_DATA[145] = "CHN";
		VP_DATA[146] = "DBI";
		VP_DATA[147] = "PPT";
		VP_DATA[148] = "GRM";
		VP_DATA[149] = "SOS";
		VP_DATA[150] = "TFE";
		VP_DATA[151] = "GRT";
		VP_DATA[152] = "RCR";
		VP_DATA[153] = "DLS";
		VP_DATA[154] = "DMD";
		VP_DATA[155] = "CFT";
		VP_DATA[156] = "MFT";
		VP_DATA[157] = "PFT";
		VP_DATA[158] = "VFT";
		VP_DATA[159] = "VST";
		VP_DATA[160] = "FRE";
		VP_DATA[161] = "SNU";
		VP_DATA[162] = "GRE";
		VP_DATA[163] = "AUF";
		VP_DATA[164] = "NPR";
		VP_DATA[165] = "CCP";
		VP_DATA[166] = "ADS";
		VP_DATA[167] = "CAT";
		VP_DATA[168] = "ICA";
		VP_DATA[169] = "STO";
		VP_DATA[170] = "LNG";
		VP_DATA[171] = "PDC";
		VP_DATA[172] = "QUT";
		VP_DATA[173] = "WED";
		VP_DATA[174] = "TD1";
		VP_DATA[175] = "TD2";
		VP_DATA[176] = "TD3";
		VP_DATA[177] = "TD4";
		VP_DATA[178] = "TD5";
		VP_DATA[179] = "TD6";
		VP_DATA[180] = "TD7";
		VP_DATA[181] = "TD8";
		VP_DATA[182] = "TD9";
		VP_DATA[183] = "T10";
		VP_DATA[184] = "DTP";
		VP_DATA[185] = "ASW";
		VP_DATA[186] = "ASR";
		VP_DATA[187] = "ASP";
		VP_DATA[188] = "TVC";
		VP_DATA[189] = "TVP";
		VP_DATA[190] = "CCC";
		VP_DATA[191] = "SFL";
		VP_DATA[192] = "CPS";
		VP_DATA[193] = "PTY";
		VP_DATA[194] = "ADS";
		VP_DATA[195] = "DCO";
		VP_DATA[196] = "PGS";
		VP_DATA[197] = "PPG";
		VP_DATA[198] = "AAW";
		VP_DATA[199] = "BLM";
		VP_DATA[200] = "MTP";
		VP_DATA[201] = "RID";
		VP_DATA[202] = "ROT";
		VP_DATA[203] = "PLM";
		VP_DATA[204] = "FPG";
		VP_DATA[205] = "NPG";
		VP_DATA[206] = "FFL";
	}

	/** Special fields identification strings */
	private static final String[] VP_SPECIAL_DATA = { "PID", "ETP", "CTP",
			"ATP", "ANB", "RCD", "VER", "MNB", "MNM", "MET", "PAS", "NAW",
			"OMD", "TMD", "MCR", "CLI", "LEV", "LER", "APN", "APP", "SVN" };
	/** Structure container identification strings */
	private static final String[] VP_STRUCTURES = { "TBL", "REC" };

	/**
	 * Field read from a packet, which keeps its key number, as some names in
	 * VP_DATA stand for two keys
	 */
	private static class DataField extends Field {
		/** Key number the field was read with */
		private final int number;

		DataField(int number, String value) {
			// Throws ArrayIndexOutOfBoundsException when number is negative or above 206, which
			// setBytes turns into an invalid packet.
			super(VP_DATA[number], value);
			this.number = number;
		}
	}

	/**
	 * Move data in buffer to trail to the next packet identifier
	 * 
	 * @param data
	 *            Data buffer
	 * @return <code>true</code> if an identifier could be found and
	 *         <code>false</code> otherwise
	 */
	private boolean findPacket(ByteBuffer data) {
		int id;

		while (true) {
			// After a match the mark stays on the identifier's first byte, so setBytes can reset
			// to the packet start when the rest of the packet is incomplete.
			data.mark();
			try {
				id = data.getInt();
				if (id == VP_ID) {
					// Packet found
					return true;
				} else {
					// Returning to the mark and skipping one byte moves the search forward by at
					// least one byte, so an identifier starting one byte later is still found. If
					// no 0x5A byte remains, get() underflows and the method returns false.
					data.reset();
					// Skip a byte
					data.get();
					// Scan for the first byte of the identifier
					while (data.get() != 0x5A) ;
					// Step back onto that byte
					data.position(data.position() - 1);
				}
			} catch (BufferUnderflowException bue) {
				// No more data
				return false;
			}
		}
	}

	/**
	 * Obtain packet from byte stream
	 * 
	 * @param data
	 *            Data buffer
	 * @return <code>true</code> if a valid packet could have been assembled or
	 *         <code>false</code> otherwise
	 */
	public boolean setBytes(ByteBuffer data) {
		int length;
		int type;
		int beginData;
		boolean valid = true;
		int dataLength;
		int key;
		byte value[];

		data.order(ByteOrder.BIG_ENDIAN);
		// Parsing always restarts at position 0, so a caller that wants to move past a parsed
		// packet must pass a slice, as main does.
		data.rewind();
		while (findPacket(data)) {
			// Each candidate packet starts with an empty list, so fields read from an abandoned
			// candidate are dropped.
			fields.clear();
			try {
				type = data.getInt();
				// A type outside 0 to 10 discards this identifier, and scanning resumes after the
				// type word.
				if (type < 0 || type > 10) {
					continue;
				}
				fields.add(new Field("Packet", new Integer(type)));
				length = data.getInt();
			} catch (BufferUnderflowException bue) {
				// On a short header, or on a declared length beyond the buffer's end, position
				// goes back to the identifier and parsing stops with false, leaving the partial
				// packet for a later call.
				data.reset();
				break;
			}
			// Length counts the 12 header bytes, which have already been read, hence the
			// comparison with remaining plus the header. For example, a length of 23 needs at
			// least 11 bytes remaining.
			if (length > data.remaining() + VP_HEADER_LENGTH) {
				data.reset();
				break;
			}
			// consumedLength counts this packet's bytes from its identifier, and beginData is the
			// identifier's position.
			consumedLength = VP_HEADER_LENGTH;
			beginData = data.position() - VP_HEADER_LENGTH;
			try {
				while (data.position() - beginData < length) {
					// Getting packet data
					key = data.getInt();
					dataLength = data.getInt();
					// A field is valid only if its length is not negative and its value fits
					// inside the declared packet length. For example, with length 23 and
					// consumedLength 12, a 3-byte value gives 12+8+3 = 23, which fits exactly.
					valid = dataLength >= 0
							&& consumedLength + VP_FIELD_HEADER_LENGTH + dataLength <= length;
					consumedLength += VP_FIELD_HEADER_LENGTH + dataLength;
					if (!valid) {
						// Breaking with valid false lets the outer loop look for the next
						// identifier from the current position.
						break;
					}
					try {
						value = new byte[dataLength];
						data.get(value);
						Field field;
						// Key 0 ends the field list early, after its value bytes are consumed, and
						// the packet is accepted even if its declared length is not used up.
						if (key == 0) {
							break;
						} else if (key < 1000) {
							field = new DataField(key, new String(value,
								StandardCharsets.ISO_8859_1));
						} else if (key < 2000) {
							field = new Field(
								VP_SPECIAL_DATA[key - 1000], new String(value,
									StandardCharsets.ISO_8859_1));
						} else {
							// A structure's value is a headerless packet. A 12-byte header with
							// type 0 and length value plus 12 is built around it and parsed by a
							// fresh instance; for example, a 20-byte value gives a 32-byte buffer
							// declaring length 32.
							dataLength += VP_HEADER_LENGTH;
							VoiceProtocol subset = new VoiceProtocol();
							ByteBuffer subsetData = ByteBuffer
								.allocate(dataLength);
							subsetData.order(ByteOrder.BIG_ENDIAN);
							subsetData.putInt(VP_ID).putInt(0)
								.putInt(dataLength).put(value);
							if (!subset.setBytes(subsetData)) {
								valid = false;
								break;
							}
							// The structure name is looked up only after the nested parse, so keys
							// above 2001 fail here through the caught index exception.
							field = new Field(
								VP_STRUCTURES[key - 2000], subset);
						}
						fields.add(field);
					} catch (ArrayIndexOutOfBoundsException e) {
						valid = false;
						break;
					}
				}
				// On success the buffer position is just after the last field read, which main
				// relies on when slicing.
				if (valid) {
					return true;
				}
			} catch (Exception e) {
				// Any other exception, such as a field header running past the buffer's end, is
				// printed to standard error. consumedLength is then made negative, and the search
				// goes on.
				System.err.println(e
					+ " ocorreu na tentativa de processar o bilhete:");
				e.printStackTrace();
				consumedLength = -consumedLength;
			}
		}
		// False means no complete valid packet was found before the data ran out.
		return false;
	}

	/**
	 * Get the packet length
	 * 
	 * @param hasHeader
	 *            Whether the packet header length is included
	 * @return Packet length
	 */
	public int getLength(boolean hasHeader) {
		int length = 0;
		// Header is counted only when requested
		if (hasHeader) {
			length = VP_HEADER_LENGTH;
		}
		// Getting each field value
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			// The Packet field travels in the header, not as a field, so it adds nothing here.
			if (field.getKey().equals("Packet")) {
				continue;
			}
			// Nested packets count without their own header, matching how getBytes writes them.
			// For example, a header plus one 3-byte text field gives 12 + 8 + 3 = 23.
			if (field.getValue() instanceof Protocol) {
				length += VP_FIELD_HEADER_LENGTH
					+ ((Protocol) field.getValue()).getLength(false);
			} else {
				length += VP_FIELD_HEADER_LENGTH
					+ field.getString().getBytes(StandardCharsets.ISO_8859_1).length;
			}
		}
		return length;
	}

	/**
	 * Obtain packet from instance data
	 * 
	 * @param hasHeader
	 *            Whether the packet header is written
	 * @return <code>ByteBuffer</code> with packet data or <code>null</code>
	 *         on errors
	 */
	public ByteBuffer getBytes(boolean hasHeader) {
		int length = getLength(hasHeader);
		// The returned buffer is not flipped, so its position ends at its capacity; callers read
		// it through array() or flip it first.
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.order(ByteOrder.BIG_ENDIAN);
		int i;
		// Packet can have a header
		if (hasHeader) {
			// Put identifier, packet type and length
			buffer.putInt(VP_ID);
			try {
				// The length written in the header includes the header itself, as setBytes
				// expects.
				buffer.putInt(get("Packet").getInt()).putInt(length);
			} catch (FieldNotFoundException e) {
				// Without a Packet field there is no type for the header, so null is returned.
				return null;
			}
		}
		// Put field values
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			Field field = (Field) e.nextElement();
			if (field.getKey().equals("Packet")) {
				continue;
			}
			// A field read from a packet is written back under the key it was read with
			for (i = field instanceof DataField ? ((DataField) field).number : 1;
					i < VP_DATA.length; i++) {
				// Fields built outside setBytes have no stored number and search from index 1. A
				// name listed twice, such as LNG, is therefore written under its lower number,
				// 120.
				if (VP_DATA[i].equals(field.getKey())) {
					break;
				}
			}
			// With no VP_DATA match, special names map to 1000 plus their index and structure
			// names to 2000 plus their index, so PID becomes 1000 and REC becomes 2001.
			if (i == VP_DATA.length) {
				for (i = 0; i < VP_SPECIAL_DATA.length; i++) {
					if (VP_SPECIAL_DATA[i].equals(field.getKey())) {
						break;
					}
				}
				if (i != VP_SPECIAL_DATA.length) {
					i += 1000;
				} else {
					for (i = 0; i < VP_STRUCTURES.length; i++) {
						if (VP_STRUCTURES[i].equals(field.getKey())) {
							break;
						}
					}
					if (i != VP_STRUCTURES.length) {
						i += 2000;
					} else {
						// A field whose name is in none of the tables is not written.
						continue;
					}
				}
			}
			buffer.putInt(i);
			if (field.getValue() instanceof Protocol) {
				// A nested packet is written as its headerless length and bytes, and setBytes
				// rebuilds a header around them when reading.
				buffer
					.putInt(((Protocol) field.getValue()).getLength(false));
				buffer.put(((Protocol) field.getValue()).getBytes(false)
					.array());
			} else {
				// ISO-8859-1 gives one byte per character and is the charset setBytes decodes
				// with, so the length written equals the byte count.
				byte[] text = field.getString().getBytes(
					StandardCharsets.ISO_8859_1);
				buffer.putInt(text.length);
				buffer.put(text);
			}
		}
		return buffer;
	}

	/**
	 * Pack field and data in <code>String</code> format
	 * 
	 * @return Packet data in <code>String</code> format
	 */
	public String toString() {
		Field f;
		StringBuffer msg = new StringBuffer("(");

		// Each field becomes (key:value) inside an outer pair of parentheses, and nested packets
		// print through this same method, for example ((Packet:3)(CAL:abc)).
		for (Enumeration e = fields.elements(); e.hasMoreElements();) {
			f = (Field) e.nextElement();
			msg.append('(');
			msg.append(f.getKey()).append(':').append(
				f.getValue().toString());
			msg.append(')');
		}
		msg.append(')');
		return msg.toString();
	}

	// Programa para TESTES com log em arquivo.
	private static byte[] dumpToBin(InputStream in)
			throws IOException {
		// Reads text made of hex digit pairs and returns the bytes they spell, skipping spaces and
		// line breaks.
		int msb, lsb;
		char conv;
		StringBuffer binData = new StringBuffer();
		String hexString = "0123456789ABCDEF";

		while ((msb = in.read()) != -1) {
			if (" \n\r".indexOf(msb) != -1) {
				continue;
			}
			lsb = in.read();
			// Subtracting 0x20 from any code above 0x60 turns a to f into A to F, so one table of
			// upper-case digits serves both cases.
			if (msb > 0x60) {
				msb -= 0x20; // Convert to upper case
			}
			if (lsb > 0x60) {
				lsb -= 0x20;
			}
			// A first character that is not a hex digit is dropped together with the character
			// read after it.
			if (hexString.indexOf(msb) == -1) {
				continue;
			}
			if (hexString.indexOf(lsb) == -1) {
				lsb = msb;
				msb = 0;
			}
			// Each pair becomes one char from 0 to 255; for example, '5' and 'a' give 5*16+10 =
			// 90. ISO-8859-1 then maps each char to the byte with that value.
			conv = (char) ((hexString.indexOf(msb) << 4) + hexString
				.indexOf(lsb));
			binData.append(conv);
		}
		return binData.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Takes the path of a hex dump file as its only argument, writes each parsed packet's text to
	 * test-log.txt, and prints a spinner and the count of valid packets.
	 */
	public static void main(String[] args) {
		try {
			InputStream in = new FileInputStream(args[0]);
			System.out.println("Parsing input dump...");
			byte[] message = dumpToBin(in);
			in.close();
			PrintStream output = new PrintStream(
				new FileOutputStream("test-log.txt"));
			VoiceProtocol parser = new VoiceProtocol();
			int i = 0;

			System.out.println("Testing dump data ...");
			String[] symbols = { "|\r", "/\r", "-\r", "\\\r" };
			ByteBuffer buffer = ByteBuffer.wrap(message);
			int valid = 0;
			while (parser.setBytes(buffer)) {
				// Each spinner symbol ends with a carriage return, so it overwrites the previous
				// one on the console.
				System.out.print(symbols[i++]);
				if (i == symbols.length) {
					i = 0;
				}
				output.println(parser);
				// slice starts at the current position, so the rewind in the next setBytes call
				// begins after the packet just parsed.
				buffer = buffer.slice();
				valid++;
			}
			output.close();
			System.out
				.println("Bilhetes validos: " + valid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
