/*
 * Carries the pager's launch settings between components as a Parcelable. It holds section and
 * state keys, group and collection names, origin details, the selected book, sort settings and the
 * collection names. writeToParcel and readFromParcel must handle the fields in the same order and
 * with the same types, since Parcel values are read back by position.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

public class SonyFragmentStatePagerData implements Parcelable {
   public int index;
   public int stateKey;
   public int sectionKey;
   public String groupName;
   public String collectionName;
   public String launchedFrom;
   public int selectedIndex;
   public String intentAction;
   public String itemDetailsSelectedBookPath;
   public int itemDetail;
   public String itemDetailSelectedBookId;
   /**
    * Stored as an int for parceling. The adapter treats only 1 as reverse order.
    */
   public int sortIsReverse;
   public int sortOption;
   /**
    * Initialized non-null so the Parcel constructor has a list for readStringList to fill.
    */
   public ArrayList collectionList = new ArrayList();
   /**
    * Android looks up this static field to rebuild an instance from a Parcel. createFromParcel
    * delegates to the Parcel constructor.
    */
   public static final Creator CREATOR = new Creator() {
      @Override
      public Object createFromParcel(Parcel source) {
         return new SonyFragmentStatePagerData(source);
      }

      @Override
      public Object[] newArray(int size) {
         return null;
      }
   };

   public SonyFragmentStatePagerData() {
   }

   public SonyFragmentStatePagerData(Parcel in) {
      LogAdapter.verbose("SonyFragmentStatePagerData", "Constructor");
      this.readFromParcel(in);
   }

   /**
    * Sets the list to null after clearing it, so later reads of collectionList, such as printData
    * or the adapter's collection loop, must not run on this object.
    */
   public void cleanup() {
      LogAdapter.verbose("SonyFragmentStatePagerData", "cleanup()");
      if (this.collectionList != null) {
         this.collectionList.clear();
      }

      this.collectionList = null;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public void printData() {
      LogAdapter.verbose("SonyFragmentStatePagerData", "index: " + this.index);
      LogAdapter.verbose("SonyFragmentStatePagerData", "stateKey: " + this.stateKey + ", sectionKey: " + this.sectionKey);
      LogAdapter.verbose("SonyFragmentStatePagerData", "groupName: " + this.groupName + ", collectionName: " + this.collectionName);
      LogAdapter.verbose("SonyFragmentStatePagerData", "launchedFrom: " + this.launchedFrom + ", selectedIndex: " + this.selectedIndex);
      LogAdapter.verbose("SonyFragmentStatePagerData", "intentAction: " + this.intentAction + ", itemDetailsSelectedBookPath: " + this.itemDetailsSelectedBookPath);
      LogAdapter.verbose("SonyFragmentStatePagerData", "itemDetail: " + this.itemDetail + ", itemDetailSelectedBookId: " + this.itemDetailSelectedBookId);
      LogAdapter.verbose("SonyFragmentStatePagerData", "sortIsReverse: " + this.sortIsReverse + ", sortOption: " + this.sortOption);
      LogAdapter.verbose("SonyFragmentStatePagerData", "collectionList size: " + this.collectionList.size());
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      LogAdapter.verbose("SonyFragmentStatePagerData", "writeToParcel");
      dest.writeInt(this.index);
      dest.writeInt(this.stateKey);
      dest.writeInt(this.sectionKey);
      dest.writeString(this.groupName);
      dest.writeString(this.collectionName);
      dest.writeString(this.launchedFrom);
      dest.writeInt(this.selectedIndex);
      dest.writeString(this.intentAction);
      dest.writeString(this.itemDetailsSelectedBookPath);
      dest.writeInt(this.itemDetail);
      dest.writeString(this.itemDetailSelectedBookId);
      dest.writeInt(this.sortIsReverse);
      dest.writeInt(this.sortOption);
      // Written last and read last. Adding a field means inserting it at the same point in both
      // methods.
      dest.writeStringList(this.collectionList);
   }

   private void readFromParcel(Parcel in) {
      LogAdapter.verbose("SonyFragmentStatePagerData", "readFromParcel");
      this.index = in.readInt();
      this.stateKey = in.readInt();
      this.sectionKey = in.readInt();
      this.groupName = in.readString();
      this.collectionName = in.readString();
      this.launchedFrom = in.readString();
      this.selectedIndex = in.readInt();
      this.intentAction = in.readString();
      this.itemDetailsSelectedBookPath = in.readString();
      this.itemDetail = in.readInt();
      this.itemDetailSelectedBookId = in.readString();
      this.sortIsReverse = in.readInt();
      this.sortOption = in.readInt();
      // Fills the list created by the field initializer rather than replacing it. Each restored
      // name is appended after whatever the list already holds.
      in.readStringList(this.collectionList);
   }
}
