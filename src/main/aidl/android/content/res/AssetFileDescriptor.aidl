package android.content.res;

parcelable AssetFileDescriptor;
