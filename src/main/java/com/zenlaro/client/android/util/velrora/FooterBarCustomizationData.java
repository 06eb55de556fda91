/*
 * Parcelable carrying footer bar appearance: four image byte arrays, font size, title and
 * subtitle, colors, height, visibility and position. writeToParcel and the private constructor
 * read and write the fields in the same order, and any change must keep them in step. All four
 * arrays must be non-null when parceling, because their length is read; title and subtitle may be
 * null.
 */
package com.zenlaro.client.android.util.velrora;

import android.os.Parcel;
import android.os.Parcelable;

public class FooterBarCustomizationData implements Parcelable
{
    public byte[] normalImage;
    public byte[] pressedImage;
    public byte[] disabledImage;
    public byte[] selectedImage;
    public int fontSize;
    public String title;
    public String subtitle;
    public int textColor;

    public int backgroundColor;
    public int height;

    public boolean visible;

    public byte position;

    private FooterBarCustomizationData(Parcel parcel)
    {
        // The length written before each array lets the reader allocate an array of exactly that
        // size, which readByteArray then fills; readByteArray requires the sizes to match.
        normalImage = new byte[parcel.readInt()];
        parcel.readByteArray(normalImage);

        pressedImage = new byte[parcel.readInt()];
        parcel.readByteArray(pressedImage);

        disabledImage = new byte[parcel.readInt()];
        parcel.readByteArray(disabledImage);

        selectedImage = new byte[parcel.readInt()];
        parcel.readByteArray(selectedImage);

        fontSize = parcel.readInt();
        title = parcel.readString();
        subtitle = parcel.readString();
        textColor = parcel.readInt();
        backgroundColor = parcel.readInt();
        height = parcel.readInt();
        // A boolean travels as one byte, 1 or 0; any non-zero byte reads as true.
        visible = parcel.readByte() != 0;
        position = parcel.readByte();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // Writes the length first so the constructor can size the array before reading it.
        parcel.writeInt(normalImage.length);
        parcel.writeByteArray(normalImage);

        parcel.writeInt(pressedImage.length);
        parcel.writeByteArray(pressedImage);

        parcel.writeInt(disabledImage.length);
        parcel.writeByteArray(disabledImage);

        parcel.writeInt(selectedImage.length);
        parcel.writeByteArray(selectedImage);

        parcel.writeInt(fontSize);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeInt(textColor);
        parcel.writeInt(backgroundColor);
        parcel.writeInt(height);
        // Pairs with readByte() != 0 in the constructor.
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeByte(position);
    }

    /**
     * Android unparcels through this static CREATOR field, so it must keep this name and stay
     * public static.
     */
    public static final Creator<FooterBarCustomizationData> CREATOR = new Creator<FooterBarCustomizationData>()
    {
        @Override
        public FooterBarCustomizationData createFromParcel(Parcel parcel)
        {
            return new FooterBarCustomizationData(parcel);
        }

        @Override
        public FooterBarCustomizationData[] newArray(int size)
        {
            return new FooterBarCustomizationData[size];
        }
    };
}
