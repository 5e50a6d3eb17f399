// Declares Android's Bitmap as a parcelable for the aidl tool; the Android SDK holds the class.
package android.graphics;

parcelable Bitmap;
