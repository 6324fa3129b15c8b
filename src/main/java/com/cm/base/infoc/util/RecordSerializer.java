/*
 * Turns report records into bytes. serialize parses a DatFileItem's description line once into an
 * id and a list of name:type field specs, then writes the id as a short, a block of bit flags for
 * bit fields, and the other values in field order. Strings are written by writeString as a short
 * length followed by UTF-8 bytes, each XORed with 0x88. getHeader builds the shared header from
 * InfocManager.getReporter(), caching the fixed part in headerCache on the first call and
 * appending level and suffix on every call.
 */
package com.cm.base.infoc.util;

import android.content.ContentValues;
import android.text.TextUtils;

import com.cm.base.infoc.InfocManager;
import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.model.HeaderInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RecordSerializer {

    /**
     * 序列化字段值
     *
     * {@pre
     * ------------------------------+------------------------------+
     * |  2byte : field identify      |     value                    |
     * ------------------------------+------------------------------+
     * |  Nbyte : bit flag : M bits  |                    |          |
     * ------------------------------:    value1          |          |
     * |  2byte : value str1 len     |  ...                 | value of |
     * ------------------------------+  ...                 |  line 1  |
     * |  N1byte: value str1 string  |  valueN             |         |
     * ------------------------------+------------------------------+
     * }
     *
     * @param datFileItem 描述结构
     * @param contentValues 传入的数据
     * @return 序列化后的字节数据
     */
    public static byte[] serialize(DatFileItem datFileItem, ContentValues contentValues) {
        // Returns null for missing input, unless logError throws first because logging is enabled
        // and init is done.
        if (datFileItem == null || contentValues == null) {
            InfocLog.logError("serializeData error : datFileItem == null || contentValues == null");
            return null;
        }
        // 描述行尚未解析
        if (datFileItem.id == -1) {
            // Splits on single spaces: the first token is title:id and the rest are field specs.
            // E.g. "act:12 a:int b:bit" gives id 12 and fields [a:int, b:bit], and empty tokens
            // from repeated spaces are dropped.
            String[] split = datFileItem.line.split(" ");
            String name = split[0];
            if (!TextUtils.isEmpty(name) && name.contains(":")) {
                String[] datTitle = name.split(":");
                InfocLog.logDebug("====================解析数据=============="
                    + "   " + datTitle[0]);
                datFileItem.id = Integer.parseInt(datTitle[1]);
            }
            int length = split.length;
            if (length > 1) {
                ArrayList<String> tmpFields = new ArrayList<String>();
                for (int j = 1; j < length; j++) {
                    String tmp = split[j];
                    if (!TextUtils.isEmpty(tmp)) {
                        tmpFields.add(tmp);
                    }
                }
                datFileItem.fields = tmpFields;
            }
            // Once parsed, the line is no longer needed, and fields and id carry the result for
            // later calls.
            datFileItem.line = null;
        }

        List<String> fields = datFileItem.fields;
        int nFieldLen = fields.size();

        int contentValuesSize = contentValues.size();
        // Only too few values is rejected. Extra keys in contentValues are ignored, because the
        // field list drives the loop.
        if(nFieldLen > contentValuesSize) {
        	InfocLog.logError(datFileItem.name + "埋点表中,kfmt.dat文件中字段长度和传入数据长度不同，"
        			+ " .dat文件中该埋点长度是："+ nFieldLen +" ,传入数据长度是："+ contentValuesSize);
        	return null;
        }
        
        ByteArrayOutputStream fieldValueOutput = new ByteArrayOutputStream();
        // Sized at one bit per field, rounded up to whole bytes, which covers every bit field.
        // E.g. 9 fields give (8 / 8) + 1 = 2 bytes.
        byte[] bitFlag = new byte[((nFieldLen - 1) / Byte.SIZE) + 1];
        int nBitItem = 0;

        for(int i = 0; i < nFieldLen; i++) {
            String field = fields.get(i);
            // A spec without a colon writes nothing and uses no flag bit.
            if (!field.contains(":")) {
                continue;
            }
            String[] fieldNameType = field.split(":");
            String fieldName = fieldNameType[0];
            String type = fieldNameType[1];
            try {
                switch (type) {
                    case "string":
                        writeString(fieldValueOutput, contentValues.getAsString(fieldName));
                        break;

                    case "byte":
                        // ByteArrayOutputStream.write(int) keeps the low 8 bits, so a byte field
                        // stores the low byte of its Short value; short and int fields likewise
                        // narrow an Integer and a Long.
                        fieldValueOutput.write((byte)contentValues.getAsShort(fieldName).shortValue());
                        break;

                    case "short":
                        fieldValueOutput.write(ByteWriter.writeShort((short)contentValues.getAsInteger(fieldName).intValue()));
                        break;

                    case "int":
                        fieldValueOutput.write(ByteWriter.writeInt((int)contentValues.getAsLong(fieldName).longValue()));
                        break;

                    case "int64":
                        fieldValueOutput.write(ByteWriter.writeLong(contentValues.getAsLong(fieldName).longValue()));
                        break;

                    case "bit":
                        Object ctValue = contentValues.get(fieldName);
                        boolean bitSet;
                        try {
                            // A Boolean is used as it is. A value of another type fails the cast,
                            // and a missing one throws NullPointerException on unboxing, so both
                            // go to the fallbacks below.
                            bitSet = (Boolean)ctValue;
                        } catch (ClassCastException | NullPointerException e) {
                            if (ctValue instanceof CharSequence) {
                                // A string counts as set for "true" in any case or for "1". A
                                // number counts as set when it is non-zero, and anything else,
                                // a missing value included, counts as clear.
                                bitSet = Boolean.valueOf(ctValue.toString().trim()) || "1".equals(ctValue.toString().trim());
                            } else if (ctValue instanceof Number) {
                                bitSet = ((Number) ctValue).intValue() != 0;
                            } else {
                                bitSet = false;
                            }
                        }

                        if(bitSet) {
                            // Each flag byte fills from its low bit up; e.g. bit item 10 sets bit
                            // 2 of bitFlag[1].
                            bitFlag[(nBitItem / Byte.SIZE)] |= (1 << (nBitItem % Byte.SIZE));
                        }

                        nBitItem ++;
                        break;

                    case "binary":
                        byte[] data;
                        try {
                            // Prefers a stored byte[]. When there is none, or the getter throws,
                            // it falls back to ByteWriter.toBytes of the string form. The result
                            // is written with a short length prefix, or as a zero length alone
                            // when it is null or empty.
                            data = contentValues.getAsByteArray(fieldName);
                            if(data == null) {
                                data = ByteWriter.toBytes(contentValues.getAsString(fieldName));
                            }
                        } catch (Exception e) {
                            data = ByteWriter.toBytes(contentValues.getAsString(fieldName));
                        }

                        if(data != null && data.length != 0) {
                            fieldValueOutput.write(ByteWriter.writeShort((short)data.length));
                            fieldValueOutput.write(data);
                        } else {
                            fieldValueOutput.write(ByteWriter.writeShort((short)0));
                        }

                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // A missing or mistyped value writes zeros of the field's own width in its place
                // and the loop goes on, unless logError throws first.
                InfocLog.logError(datFileItem.name + "埋点表中 " + fieldName + "字段类型错误，请对照kfmt.dat文件中修改相应类型");
                // Width is 1 for byte, 4 for int, 8 for int64 and 2 otherwise. For string and
                // binary, 2 zero bytes read as an empty length prefix, so the values after them
                // keep their positions.
                int width = type.equals("byte") ? 1 : type.equals("int") ? 4 : type.equals("int64") ? 8 : 2;
                try {
                    fieldValueOutput.write(new byte[width]);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        try {
            fieldValueOutput.flush();
            fieldValueOutput.close();
        } catch (IOException ex) {
            InfocLog.logException(ex);
        }


        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            //写入字段ID
            output.write(ByteWriter.writeShort((short)datFileItem.id));
            //写入bit
            if(nBitItem > 0) {
                // Writes only as many flag bytes as the bit fields need. E.g. 20 fields size
                // bitFlag at (19 / 8) + 1 = 3 bytes, but 3 bit fields write just 1.
                int len = ((nBitItem - 1) / Byte.SIZE) + 1;
                output.write(Arrays.copyOf(bitFlag, len));
            }

            //写入字段值
            output.write(fieldValueOutput.toByteArray());
            output.flush();
            output.close();
        } catch (IOException e) {
            InfocLog.logException(e);
        }
        // Returns whatever reached the stream, even when a write failed and was only logged.
        return output.toByteArray();
    }

    /**
     * 写入异或编码后的字符串,前置2字节长度,空串只写入长度0
     * @param output
     * @param value
     */
    public static void writeString(ByteArrayOutputStream output, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                output.write(ByteWriter.writeShort((short) 0));
            } else {
                byte[] data = encodeString(value);
                // encodeString returns null when encoding throws, and that case is written as
                // length 0, the same as an empty string.
                if (data == null || data.length == 0) {
                    output.write(ByteWriter.writeShort((short) 0));
                } else {
                    output.write(ByteWriter.writeShort((short) data.length));
                    output.write(data);
                }
            }
        } catch (IOException e) {
            // 不声明受检异常,原样抛出
            throw sneakyThrow(e);
        }
    }

    private static byte[] encodeString(String data) {
        byte[] buff = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                buff = encodeXor(data);
            } catch (Exception e) {
                InfocLog.logException(e);
            }
        }
        return buff;
    }

    /**
     * XORs each UTF-8 byte with 0x88, so applying the same XOR again restores the bytes. Empty
     * input, or a failed encoding, returns the bytes of a short 0 instead.
     */
    private static byte[] encodeXor(String data) {
        if (TextUtils.isEmpty(data)) {
            return ByteWriter.writeShort((short)0);
        }
        byte[] buff = null;
        try {
            buff = data.getBytes("UTF-8");
        } catch (Exception e) {
            InfocLog.logException(e);
            return ByteWriter.writeShort((short)0);
        }
        int xor = 0x88;
        for (int i = 0; i < buff.length; i++) {
            buff[i] ^= xor;
        }
        return buff;
    }

    /**
     * 公共头数据: 固定部分首次生成后缓存, 每次再追加 level 和 suffix
     *
     * @return 字段byte数组
     */
    public static byte[] getHeader() {
        try {
            HeaderInfo headerInfo = InfocManager.getReporter();
            // The cache is built once per process and never checked again, so header values read
            // here change in the output after the first call only through level and suffix.
            if(headerCache == null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                output.write(ByteWriter.writeShort((short) 1));                       //version
                writeString(output, headerInfo.getVersionName());
                writeString(output, headerInfo.getAppId());
                output.write(ByteWriter.writeShort(headerInfo.getDataScope()));
                output.write(ByteWriter.writeShort(headerInfo.getSdkType()));          //sdkType
                writeString(output, headerInfo.getPlatformId());
                output.write(ByteWriter.writeInt(headerInfo.getReportState()));
                writeString(output, headerInfo.getSessionId());
                writeString(output, headerInfo.getDeviceId());
                writeString(output, headerInfo.getModel());
                writeString(output, headerInfo.getLanguage());
                writeString(output, headerInfo.getSourceId());
                writeString(output, headerInfo.getCarrier());
                writeString(output, headerInfo.getNetwork());
                //payload
                output.write(ByteWriter.encodeBytes(headerInfo.getPayload()));
                output.write(ByteWriter.writeShort(headerInfo.getFlags()));
                writeString(output, headerInfo.getTag());
                output.flush();
                output.close();
                headerCache = output.toByteArray();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(headerCache);
            output.write(ByteWriter.writeInt(headerInfo.getLevel())); // level
            writeString(output, headerInfo.getSuffix());
            return output.toByteArray();
        } catch (IOException e) {
            InfocLog.logException(e);
            // On a write failure callers get an empty header instead of an exception.
            return new byte[0];
        }
    }

    /**
     * Casting to the inferred type parameter lets a checked exception leave a method that does not
     * declare it. The return type exists only so callers can write throw sneakyThrow(e), which
     * here passes writeString's IOException through unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static byte[] headerCache;
}
