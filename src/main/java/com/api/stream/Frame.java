/*
 * Represents one captured frame: its stream type, dimensions, index, size, bytes per pixel,
 * timestamp, temperature and raw bytes, with an optional ExtraFrameInfo. The frame type is kept as
 * a FrameType ordinal, and that same field also acts as the validity flag. release sets it to
 * INVALID_FRAME_TYPE, after which isValid is false and getRawData returns null.
 */
package com.api.stream;

import com.api.stream.bean.ExtraFrameInfo;

public class Frame {
    private static final String TAG = "Frame";
    protected StreamType mStreamType;
    protected int mCols;
    protected int mRows;
    protected int mIndex;
    /**
     * Stored as an ordinal; getFrameType maps it back through FrameType.values(), so reordering
     * the FrameType constants changes what stored numbers mean.
     */
    protected int mFrameType;
    protected int mSize;
    protected int mBytePerPixel;
    protected long mTimeStamp;
    protected float mTemperature;
    /**
     * Nothing in this class assigns mRawData, and getRawData hands out this array itself rather
     * than a copy.
     */
    protected byte[] mRawData;
    private int mDeviceType;
    private ExtraFrameInfo extraInfo;

    /**
     * This constructor and the StreamType-only one leave mFrameType at 0, the ordinal of
     * FrameType's first constant, instead of marking the frame invalid.
     */
    public Frame(StreamType streamType, int deviceType) {
        mStreamType = streamType;
        mDeviceType = deviceType;
    }

    public Frame(StreamType streamType) {
        mStreamType = streamType;
    }

    public Frame(StreamType streamType, FrameType frameType) {
        mStreamType = streamType;
        mFrameType = frameType.ordinal();
    }

    public Frame() {
        mFrameType = FrameType.INVALID_FRAME_TYPE.ordinal();
    }

    public Frame(FrameType frameType) {
        mFrameType = frameType.ordinal();
    }

    public Frame(int cols, int rows, int index, int size, int bytePerPixel,
                 long timeStamp, float temperature, FrameType frameType) {
        mCols = cols;
        mRows = rows;
        mIndex = index;
        mSize = size;
        mBytePerPixel = bytePerPixel;
        mTimeStamp = timeStamp;
        mTemperature = temperature;
        mFrameType = frameType.ordinal();
    }

    public StreamType getStreamType() {
        return mStreamType;
    }

    public FrameType getFrameType() {
        return FrameType.values()[mFrameType];
    }

    public int getWidth() {
        return mCols;
    }

    public int getHeight() {
        return mRows;
    }

    public void release() {
        mFrameType = FrameType.INVALID_FRAME_TYPE.ordinal();
    }

    public boolean isValid() {
        return mFrameType != FrameType.INVALID_FRAME_TYPE.ordinal();
    }

    public int getIndex() {
        return mIndex;
    }

    public int getSize() {
        return mSize;
    }

    public int getBytePerPixel() {
        return mBytePerPixel;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public byte[] getRawData() {
        if (!isValid()) {
            return null;
        }
        return mRawData;
    }

    /**
     * Protected, so only this package and subclasses can attach extra info; until one does,
     * getExtraInfo returns null.
     */
    protected void setExtraInfo(ExtraFrameInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public ExtraFrameInfo getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Index: ").append(mIndex).append(", ");
        sb.append("FrameType: ").append(getFrameType()).append(", ");
        sb.append("size: [").append(mCols).append(" * ").append(mRows).append("] = ").append(mSize).append(", ");
        sb.append("BytePerPixel: ").append(mBytePerPixel).append(", ");
        sb.append("TimeStamp: ").append(mTimeStamp).append(", ");
        sb.append("Temperature: ").append(mTemperature);
        return sb.toString();
    }
}
