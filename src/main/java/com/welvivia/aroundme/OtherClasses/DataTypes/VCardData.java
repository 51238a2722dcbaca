/*
 * Contact card stored as a name, parallel lists of numbers and labels, and a Base64 photo string.
 * encodeVcard fills it by splitting raw vCard text on fixed markers, and the photo helpers convert
 * between that string, bytes and a Bitmap.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welvivia.aroundme.feed.FeedListFragment;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class VCardData implements Serializable {

    public String name = null;
    public ArrayList<String> number =new ArrayList<String>();
    public ArrayList<String> numberLabel =new ArrayList<String>();
    public ArrayList<Integer> numberType = new ArrayList<Integer>();
    public String photo=null;

    /**
     * Takes the text between the first "FN:" and the next newline, so "FN:Ann\nTEL..." yields
     * "Ann". A string without "FN:" throws ArrayIndexOutOfBoundsException.
     */
    public static String getNameFromVcard(String vcardString) {
        return vcardString.split("FN:")[1].split("\n")[0];
    }

    /**
     * Runs once per "item1.TEL;waid=" marker. For "item1.TEL;waid=123:+1 23\n" the number is the
     * text after the first colon up to the newline, "+1 23". Each label comes from the matching
     * "item1.X-ABLabel:" occurrence, so fewer labels than numbers throws. Lists are appended to,
     * not cleared, and numberType is left unchanged.
     */
    public void encodeVcard(String vcardString){
        name = vcardString.split("FN:")[1].split("\n")[0];
        if (vcardString.split("PHOTO;BASE64:").length > 1) {
            // The photo is everything between the marker and the first "END:".
            photo = vcardString.split("PHOTO;BASE64:")[1].split("END:")[0];
        }
        for (int i = 0; i < vcardString.split("item1.TEL;waid=").length - 1; i++) {
            String phoneNumber = vcardString.split("item1.TEL;waid=")[i+1].split(":")[1].split("\n")[0];
            String type = vcardString.split("item1.X-ABLabel:")[i + 1].split("\n")[0];
                number.add(phoneNumber);
            numberLabel.add(type);
        }
    }



    /**
     * Returns null when there is no photo, or when BitmapFactory cannot decode the bytes.
     */
    public Bitmap getPhotoBitmap(){
        Bitmap decodedBitmap = null;
        if (photo!=null){
            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
            decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return decodedBitmap;
    }

    public byte[] getPhotoByte(){
        if (photo!=null){
            return Base64.decode(photo, Base64.DEFAULT);
        }
        return null;
    }

    public String getPhotoString(){
        return photo;
    }

    public static String savePhotoReturnUri(Bitmap bmp){
        if (bmp == null) {
            return null;
        }
        return "";
    }
    /**
     * Scales the image with the value 600 and compresses it as JPEG at quality 1 of 100 before
     * Base64 encoding. A null bmp fails inside the scaling call.
     */
    public void setPhoto(Bitmap bmp){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FeedListFragment.scaleBitmap(bmp, 600).compress(Bitmap.CompressFormat.JPEG, 1, bytes);
        photo =  Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }
}
