/*
 * Wraps event bodies into framed report packets. encodeEvent writes a fixed field layout for the
 * numbered built-in types, and encodeNamedEvent serializes records through a dictionary template.
 * Both hand their body to buildPacket, which puts the serialized common fields in front and then a
 * 13-byte header with length, version, sequence id, type and CRC32. fillCommonFields should run
 * after initialized, dictionary and commonFields are set; it picks the publicName entry as the
 * common-field template and merges the reporter's values into commonFields. One shared instance is
 * reached through getInstance.
 */
package com.cm.base.infoc.base;

import android.content.ContentValues;

import com.cm.base.infoc.InfocManager;
import com.cm.base.infoc.model.DatFileItem;
import com.cm.base.infoc.util.ArrayMap;
import com.cm.base.infoc.util.ByteWriter;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.RecordSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class PacketBuilder {
    /**
     * Template for the common fields. It stays null until fillCommonFields finds publicName, and
     * while null buildPacket falls back to RecordSerializer's preset header.
     */
    private DatFileItem dictEntry;

    ArrayMap<String, DatFileItem> dictionary;
    private static PacketBuilder instance;

    /**
     * Gates all three public methods: when false they throw if InfocLog.enabled, otherwise they
     * report the error and return.
     */
    public boolean initialized;
    /**
     * Written unchanged into every packet header; nothing in this class advances it.
     */
    public int seqId;
    /**
     * Assigned from outside; fillCommonFields and buildPacket write into it, so it has to exist
     * before they run while reporting is enabled.
     */
    public ContentValues commonFields;
    public String publicName;

    private PacketBuilder() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PacketBuilder getInstance() {
        if (instance == null) {
            synchronized (PacketBuilder.class) {
                if (instance == null) {
                    instance = new PacketBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the framed packet, or null when no common-field data could be produced. IOException
     * from the streams goes to the caller.
     */
    private byte[] buildPacket(final byte[] body) throws IOException {

        byte[] result = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // DATA
        byte[] data;
        if (dictEntry == null) {
            InfocLog.logDebug("未解析成功.dat文件公共字段，将加载预置字段");

            data = RecordSerializer.getHeader();
        } else {
            if(InfocManager.isEnabled()){
                // Refreshed on every packet, so each one carries its build time in whole seconds
                // and the current session id.
                commonFields.put("_uptime", (int) (System.currentTimeMillis()/1000));
                commonFields.put("_sessionid", InfocClient.getInstance().sessionId);
            }
            data = RecordSerializer.serialize(dictEntry, commonFields);
        }
        // 判断公共字段是否为空
        if (data == null) {
            InfocLog.logError("公共字段为空，不能上报");
        } else {
            bos.write(data);
            bos.write(body);
            bos.flush();
            // Counts the common fields plus the body, without the header.
            int dataLength = bos.size();
            byte[] datas = bos.toByteArray();
            bos.close();

            // 计算crc
            CRC32 crc32;
            // If CRC computation throws, the packet is still built with 0 in the crc slot.
            try {
                crc32 = new CRC32();
                crc32.update(datas);
            } catch (Exception e) {
                crc32 = null;
                InfocLog.logException(e);
            }
            // Header is short length (2) + version byte (1) + int sequence (4) + short type (2) +
            // int crc (4) = 13 bytes. Example: 30 bytes of common fields and a 50-byte body give
            // dataLength 80 and a length field of 93, which covers the header too.
            bos = new ByteArrayOutputStream();
            // 包长度
            bos.write(ByteWriter.writeShort((short) (dataLength + 13)));
            // 协议版本
            bos.write(ByteWriter.writeByte((byte) 1));
            // 包序列
            bos.write(ByteWriter.writeInt(seqId));
            // 包类型
            bos.write(ByteWriter.writeShort((short) 2));
            // crc
            if (crc32 != null) {
                // getValue holds an unsigned 32-bit value in a long; the int cast keeps those same
                // 32 bits.
                bos.write(ByteWriter.writeInt((int) crc32.getValue()));
            } else {
                bos.write(ByteWriter.writeInt(0));
            }
            bos.write(datas);
            bos.flush();
            result = bos.toByteArray();
            bos.close();
        }
        return result;
    }

    /**
     * Without a matching publicName entry, dictEntry stays null and later packets use the preset
     * header.
     */
    public final void fillCommonFields() {
        // 初始化检测
        if (!initialized) {
            if (InfocLog.enabled) {
                // Throwing only in debug-log mode makes misuse loud during development; otherwise
                // the call quietly returns.
                throw new RuntimeException("init fail" + " ,please check !");
            }
            InfocLog.reportError("DataParseHandler" + " ,initJsonData fail");
            return;
        }
        if(dictionary != null) {
            dictEntry = dictionary.get(publicName);
            if (dictEntry == null) {
                InfocLog.logError("公共字段获取为空，请检查时是否放入.dat文件，或者init时传入的publicName是否正确，如果只使用分析功能，不上报数据，可以忽略该条日志");
            }
            // Called whenever a dictionary exists, even if the publicName entry is missing.
            InfocManager.getReporter().onDictionaryLoaded();
        }
        if(InfocManager.isEnabled()) {
            // putAll overwrites keys that commonFields already holds with the reporter's values.
            commonFields.putAll(InfocManager.getReporter().getCommonValues());
        }
    }

    /**
     * 将event封装为上报数据包
     *
     * @param type event类型
     * @param records event字段
     */
    public final byte[] encodeEvent(int type, ContentValues records) {
        // Null is returned on any failure, including an uninitialized builder.
        byte[] result = null;

        if (!initialized) {
            if (InfocLog.enabled) {
                throw new RuntimeException("init fail" + " ,请确保初始化后调用上报接口 !");
            }
            InfocLog.reportError("DataParseHandler" + " ,initJsonData fail");
            return result;
        }

        try {
            // DATA
            ByteArrayOutputStream data = new ByteArrayOutputStream();

            // Every body starts with the type as a 2-byte short; types other than 83 to 87 produce
            // a body of only these 2 bytes.
            data.write(ByteWriter.writeShort((short) type));

            String extra;

            switch (type) {
                case 83:
                    extra = records.getAsString("extra");
                    RecordSerializer.writeString(data, extra);
                    break;

                case 84:
                    extra = records.getAsString("extra");
                    RecordSerializer.writeString(data, extra);
                    break;

                case 85:
                    // A missing err_code makes unboxing throw; the catch below logs it and the
                    // method returns null. The same holds for the long and int fields in 86 and
                    // 87.
                    int errorCode = records.getAsInteger("err_code");
                    data.write(ByteWriter.writeInt(errorCode));

                    String errorMsg = records.getAsString("msg");
                    RecordSerializer.writeString(data, errorMsg);
                    break;

                case 86:
                    String name = records.getAsString("activity_name");
                    RecordSerializer.writeString(data, name);

                    // Both times are written as 8-byte longs after the name, in resume-then-pause
                    // order.
                    long start = records.getAsLong("resume_time");
                    data.write(ByteWriter.writeLong(start));

                    long end = records.getAsLong("pause_time");
                    data.write(ByteWriter.writeLong(end));
                    break;

                case 87:
                    int dataId = records.getAsInteger("dataid");
                    data.write(ByteWriter.writeInt(dataId));

                    String expId = records.getAsString("expid");
                    RecordSerializer.writeString(data, expId);

                    String event = records.getAsString("event");
                    RecordSerializer.writeString(data, event);

                    String msg = records.getAsString("msg");
                    RecordSerializer.writeString(data, msg);

                     break;

                default:
                    break;
            }

            data.flush();
            data.close();

            byte[] datas = data.toByteArray();
            if (datas == null) {
                InfocLog.logError(type + "序列化失败");
            } else {
                // The type-specific body becomes the packet body, placed after the common fields.
                result = buildPacket(datas);
            }
        } catch (Exception e) {
            InfocLog.logException(e);
        }

        return result;
    }

    /**
     * 将字典中的写入项封装为上报数据包
     *
     * @param name dict中的key，用于寻找模板
     * @param records event字段
     */
    public final byte[] encodeNamedEvent(String name, ContentValues records) {
        // Stays null unless the template is found and serialization succeeds.
        byte[] data = null;

        if (!initialized) {
            if (InfocLog.enabled) {
                throw new RuntimeException("init fail" + " ,请确保初始化后调用上报接口 !");
            }
            InfocLog.reportError("DataParseHandler" + " ,initJsonData fail");
            return null;
        }

        try {
            // 检查kfmt.dat文件，避免出错返回
            if (dictionary == null) {
                InfocLog.logError("未检查到kfmt.dat文件，不可上报数据，"+name);
                return null;
            }

            // The name must match a key parsed from the dictionary file exactly; the template
            // decides which entries of records are written.
            DatFileItem item = dictionary.get(name);
            if (item == null) {
                InfocLog.logError("埋点表中未找到" + name);
                return null;
            }

            byte[] datas = RecordSerializer.serialize(item, records);
            if (datas == null) {
                InfocLog.logError(item.key + "序列化失败");
            } else {
                data = buildPacket(datas);
            }

        } catch (IOException e) {
            InfocLog.logException(e);
        }
        return data;
    }
}
