/*
 * Builds the ordered list of pages for a swipeable pager from one SonyFragmentStatePagerData and
 * reports which page should get focus first. The constructor copies origin, sort and collection
 * settings into fields, then chooses one of three builders: fixed library sections plus one page
 * per collection, one page per group row, or one book-details page per cursor row. Each builder
 * appends to mFragmentList and stores the new page's position in its arguments. getItem, getCount
 * and getTitle only read that list, and cleanup empties it.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import app.resources.LogUtil2;

/**
 * Pages are kept in mFragmentList and handed out by position. Paging therefore follows list order,
 * and the position each builder records as "Fragment Index" matches what getItem returns for it.
 */
public class SonyFragmentStatePagerAdapter extends FragmentStatePagerAdapter implements TitleProvider {
   public final String logTag = "SonyFragmentStatePagerAdapter";
   /**
    * Position of the page shown first. A value of -1 from the data means "pick by section", and
    * createFragmentsList resolves it.
    */
   public int mFocusedFragmentIndex = 0;
   public AppPreferencesIf mPreferences = null;
   public final ArrayList<Fragment> mFragmentList = new ArrayList();
   public int mSortOption;
   public int mSectionType;
   public boolean mSortIsReverse;
   public ArrayList mCollectionNames;
   public boolean mIsReadingViewOrigin;
   public boolean mIsLegacyURIorIntentOrigin;
   public boolean mIsSearchResultOrigin;
   public String mSelectedBookId;
   public String mPathForBookInfo;
   /**
    * Maximum number of title characters before "..." is appended. Collection pages use two thirds
    * of it.
    */
   public int mTitleTruncationSize;

   /**
    * Any exception from preference lookup or the builders is logged and swallowed. The adapter
    * then keeps whatever pages were already added, possibly none.
    */
   public SonyFragmentStatePagerAdapter(FragmentManager fm, SonyFragmentStatePagerData sonyFragmentStatePagerData) {
      super(fm);
      this.mSelectedBookId = null;
      this.mPathForBookInfo = null;
      this.mTitleTruncationSize = 18;

      try {
         this.mPreferences = AppPreferencesIf.getInstance();
         this.setupAdapterData(sonyFragmentStatePagerData);
         this.createFragmentsList(sonyFragmentStatePagerData);
      } catch (Exception e) {
         Throwable th = e;
         LogAdapter.error("SonyFragmentStatePagerAdapter", "onCreate", th);
      }

   }

   /**
    * The origin checks are an else-if chain, so at most one origin flag is set. "Reading View" in
    * launchedFrom wins over a BOOKINFO intent action, and that wins over "Search Result View".
    */
   private void setupAdapterData(SonyFragmentStatePagerData sonyFragmentStatePagerData) {
      String launchedFrom = sonyFragmentStatePagerData.launchedFrom;
      this.mFocusedFragmentIndex = sonyFragmentStatePagerData.selectedIndex;
      StringBuilder builder = new StringBuilder("mSelectedIndex: ");
      LogUtil2.appendAndLog(this.mFocusedFragmentIndex, "SonyFragmentStatePagerAdapter", builder);
      this.mIsReadingViewOrigin = false;
      this.mIsLegacyURIorIntentOrigin = false;
      this.mIsSearchResultOrigin = false;
      if ("Reading View".equals(launchedFrom)) {
         this.mIsReadingViewOrigin = true;
      } else if ("com.draratro.drbd.reader.BOOKINFO".equals(sonyFragmentStatePagerData.intentAction)) {
         this.mIsLegacyURIorIntentOrigin = true;
         // Only the legacy intent origin supplies a file path, which later goes into the details
         // page arguments as "Path for Book Info".
         this.mPathForBookInfo = sonyFragmentStatePagerData.itemDetailsSelectedBookPath;
      } else if ("Search Result View".equals(launchedFrom)) {
         this.mIsSearchResultOrigin = true;
      }

      this.mSectionType = sonyFragmentStatePagerData.itemDetail;
      this.mSelectedBookId = sonyFragmentStatePagerData.itemDetailSelectedBookId;
      // Only 1 means reverse. Any other integer, including 0 or a stray value, gives normal order.
      if (sonyFragmentStatePagerData.sortIsReverse == 1) {
         this.mSortIsReverse = true;
      } else {
         this.mSortIsReverse = false;
      }

      this.mSortOption = sonyFragmentStatePagerData.sortOption;
      this.mCollectionNames = sonyFragmentStatePagerData.collectionList;
   }

   /**
    * Chooses the builder from itemDetail and stateKey. With itemDetail 12, stateKey 9 gives group
    * pages and any other state gives the fixed section list. Any other itemDetail gives
    * book-details pages, and a group type is looked up only for state 9.
    */
   private void createFragmentsList(SonyFragmentStatePagerData sonyFragmentStatePagerData) {
      int stateKey = sonyFragmentStatePagerData.stateKey;
      int sectionKey = sonyFragmentStatePagerData.sectionKey;
      String groupName = sonyFragmentStatePagerData.groupName;
      String collectionName = sonyFragmentStatePagerData.collectionName;
      int itemDetail = sonyFragmentStatePagerData.itemDetail;
      LogUtil2.appendAndLog((new StringBuilder()).append("createFragmentsList(): sectionKey: ").append(sectionKey).append(", stateKey: ").append(stateKey).append(", collectionName: "), collectionName, "SonyFragmentStatePagerAdapter");
      if (itemDetail == 12) {
         if (stateKey == 9) {
            this.createGroupsItemsFragments(this.getGroupType(sectionKey), sectionKey, stateKey, groupName, this.getGroupDisplayNameTypes(sectionKey));
         } else {
            this.createListOrGridOrGroupsFragments();
         }
      } else {
         String groupType;
         if (stateKey == 9) {
            groupType = this.getGroupType(sectionKey);
         } else {
            groupType = null;
         }

         this.createBookItemDetailsFragments(stateKey, sectionKey, groupType, groupName, itemDetail, collectionName);
      }

      // The book and group builders reset the focus to 0 before counting, so -1 survives only past
      // the fixed-section builder or the single-book branch. The loops cast every page to
      // LibraryViewFragment.
      if (this.mFocusedFragmentIndex == -1) {
         this.mFocusedFragmentIndex = 0;

         int i;
         LibraryViewFragment currentFragment;
         int currentFragmentSectionId;
         for(i = 0; i < this.mFragmentList.size(); ++i) {
            currentFragment = (LibraryViewFragment)this.mFragmentList.get(i);
            currentFragmentSectionId = currentFragment.getArguments().getInt("LibView Section");
            if (currentFragmentSectionId == sectionKey) {
               this.mFocusedFragmentIndex = i;
               break;
            }
         }

         // A match at position 0 cannot be told apart from no match. A sectionKey of 100, whose
         // page is first, therefore also falls through to the 103 page. In the fixed order 100,
         // 101, 102, 103, that page is index 3.
         if (this.mFocusedFragmentIndex == 0) {
            for(i = 0; i < this.mFragmentList.size(); ++i) {
               currentFragment = (LibraryViewFragment)this.mFragmentList.get(i);
               currentFragmentSectionId = currentFragment.getArguments().getInt("LibView Section");
               if (currentFragmentSectionId == 103) {
                  this.mFocusedFragmentIndex = i;
                  break;
               }
            }
         }
      }

   }

   /**
    * Section type 11 yields exactly one details page for mSelectedBookId. Any other type yields
    * one details page per row of a cursor, chosen by section key or collection name, with focus
    * set to the selected book's row.
    */
   private void createBookItemDetailsFragments(int stateKey, int sectionKey, String groupType, String groupName, int sectionType, String collectionName) {
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", "createBookItemDetailsFragments()");
      ArrayList fragments = this.mFragmentList;
      if (sectionType == 11) {
         Fragment currentFragment = new ItemDetailsFragment();
         Bundle currentFragmentArguments = new Bundle();
         currentFragmentArguments.putString("Item Details Book Id", this.mSelectedBookId);
         if (this.mIsReadingViewOrigin) {
            // These three ifs are independent, but setupAdapterData sets at most one origin flag,
            // so "launched.from" is written at most once.
            currentFragmentArguments.putString("launched.from", "Reading View");
         }

         if (this.mIsLegacyURIorIntentOrigin) {
            currentFragmentArguments.putString("launched.from", "legacy");
            currentFragmentArguments.putString("Path for Book Info", this.mPathForBookInfo);
         }

         if (this.mIsSearchResultOrigin) {
            currentFragmentArguments.putString("launched.from", "Search Result View");
         }

         currentFragment.setArguments(currentFragmentArguments);
         fragments.add(currentFragment);
         // The position is only known after the page is appended, so it is added to the arguments
         // afterwards. indexOf returns the slot just filled because the page is a new instance.
         currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      } else {
         ActionBarConstants.ContentSourceEnum currentContentSource = ActionBarManager.getCurrentContentSource();
         Cursor cursor;
         // Sections 100, 101 and 102 read their own tables in stored order. Only a collection or a
         // library section query receives the sort option, and the reverse flag is passed negated.
         if (sectionKey == 100) {
            cursor = RecommendationDbOperation.getInstance().getRecommendationCursor(Integer.MAX_VALUE);
         } else if (sectionKey == 102) {
            cursor = RSItemDbOperation.getInstance().getRSItemCursor(Integer.MAX_VALUE, "newpublications");
         } else if (sectionKey == 101) {
            cursor = RSItemDbOperation.getInstance().getRSItemCursor(Integer.MAX_VALUE, "freebooks");
         } else if (!TextUtils.isEmpty(collectionName)) {
            cursor = DbQueryHelper.getCollectionsQuery(CollectionDbOperation.getInstance().getCollection(collectionName), this.mSortOption, !this.mSortIsReverse, null);
         } else {
            cursor = DbQueryHelper.getLibrarySectionQuery(sectionKey, stateKey, groupType, groupName, this.mSortOption, !this.mSortIsReverse, currentContentSource, true);
         }

         try {
            // Counts rows until the first one whose id equals mSelectedBookId. With ids 5, 9, 12
            // and selection 12, focus becomes 2. If no id matches, focus equals the row count, one
            // past the last page. An empty cursor leaves 0.
            this.mFocusedFragmentIndex = 0;
            boolean parentFragmentId = true;
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
               // Ids are read as integers and turned into strings so they can be compared with the
               // selected id and passed as string arguments.
               String parentFragment = (new StringBuilder()).append("").append(cursor.getInt(cursor.getColumnIndex("_id"))).toString();
               if (parentFragmentId) {
                  if (!parentFragment.equals(this.mSelectedBookId)) {
                     ++this.mFocusedFragmentIndex;
                  } else {
                     parentFragmentId = false;
                  }
               }

               Fragment currentFragment = new ItemDetailsFragment();
               Bundle currentFragmentArguments = new Bundle();
               currentFragmentArguments.putString("Item Details Book Id", parentFragment);
               currentFragmentArguments.putInt("LibView Section", sectionKey);
               if (this.mIsReadingViewOrigin) {
                  currentFragmentArguments.putString("launched.from", "Reading View");
               }

               currentFragment.setArguments(currentFragmentArguments);
               fragments.add(currentFragment);
               currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
               cursor.moveToNext();
            }
         } finally {
            // Closing in finally releases the cursor even when building a page throws partway. The
            // pages added before the failure stay in the list.
            if (cursor != null) {
               cursor.close();
            }

         }
      }

   }

   /**
    * Queries the section in state 8 with no group filter and no sort. It turns each returned group
    * row into a list page for that group, and focuses the row whose group value equals groupName.
    */
   private void createGroupsItemsFragments(String groupType, int sectionKey, int stateKey, String groupName, List itemDetailsGroupDisplayValueCountTypes) {
      ArrayList fragments = this.mFragmentList;
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", "createGroupsItemsFragments()");
      ActionBarConstants.ContentSourceEnum currentContentSource = ActionBarManager.getCurrentContentSource();
      // The trailing display-name column list decides which columns the query returns for each
      // group row.
      Cursor cursor = DbQueryHelper.getLibrarySectionQuery(sectionKey, 8, groupType, null, 0, false, currentContentSource, null, false, itemDetailsGroupDisplayValueCountTypes, true);

      try {
         this.mFocusedFragmentIndex = 0;
         boolean foundGroupName = true;
         cursor.moveToFirst();

         while(!cursor.isAfterLast()) {
            // The column read here is named by groupType. A null groupType from getGroupType would
            // give a column index of -1 here.
            String groupValue = cursor.getString(cursor.getColumnIndex(groupType));
            String groupDisplayName = cursor.getString(cursor.getColumnIndex("displayname"));
            if (groupValue == null) {
               // A null group value becomes "" so the equals check below works and the page gets a
               // non-null group value. This also means a groupName of "" selects the row whose
               // value is null.
               groupValue = "";
            }

            boolean thisLetterGroup = groupValue.equals(groupName);
            if (foundGroupName) {
               if (!thisLetterGroup) {
                  // Same counting as for books: focus is the first matching row's position, or the
                  // row count if nothing matches.
                  ++this.mFocusedFragmentIndex;
               } else {
                  foundGroupName = false;
               }
            }

            Fragment currentFragment = new LibraryViewFragment(sectionKey, stateKey);
            Bundle currentFragmentArguments = new Bundle();
            currentFragmentArguments.putInt("LibView Section", sectionKey);
            currentFragmentArguments.putInt("LibView State", stateKey);
            currentFragmentArguments.putString("Group Type", groupType);
            currentFragmentArguments.putString("Fragment Group Value", groupValue);
            currentFragmentArguments.putString("Group Display Name", groupDisplayName);
            currentFragment.setArguments(currentFragmentArguments);
            fragments.add(currentFragment);
            currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
            cursor.moveToNext();
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

   }

   /**
    * Appends fixed library pages in state 7 in the order 100, 101, 102, 103, 104, 105, 107, 106.
    * Sections 107 and 106 are deliberately out of numeric order. One collection page per name in
    * mCollectionNames follows, so collection pages start at index 8.
    */
   private void createListOrGridOrGroupsFragments() {
      int sectionId = 100;
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", "createListOrGridOrGroupsFragments()");
      Fragment currentFragment = new LibraryViewFragment(sectionId, 7);
      Bundle currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      ArrayList fragments = this.mFragmentList;
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 101;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 102;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 103;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 104;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 105;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 107;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
      sectionId = 106;
      currentFragment = new LibraryViewFragment(sectionId, 7);
      currentFragmentArguments = new Bundle();
      currentFragmentArguments.putInt("LibView Section", sectionId);
      currentFragment.setArguments(currentFragmentArguments);
      fragments.add(currentFragment);
      currentFragmentArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));

      // mCollectionNames comes straight from the data object. A null list here throws, and the
      // constructor's catch leaves only the eight fixed pages.
      for(int i = 0; i < this.mCollectionNames.size(); ++i) {
         String collectionName = (String)this.mCollectionNames.get(i);
         this.addCollectionFragment(collectionName);
      }

   }

   /**
    * Public so callers can append a collection page later. The pager sees it only after
    * notifyDataSetChanged, since getCount reads the list size.
    */
   public void addCollectionFragment(String collectionName) {
      int sectionId = 108;
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", "Add collection to adapter:" + collectionName);
      Fragment currentFragment = new LibraryViewFragment(sectionId, 7);
      Bundle currentFragmnetArguments = new Bundle();
      currentFragmnetArguments.putInt("LibView Section", sectionId);
      currentFragmnetArguments.putString("Collection Name", collectionName);
      currentFragment.setArguments(currentFragmnetArguments);
      ArrayList fragments = this.mFragmentList;
      fragments.add(currentFragment);
      currentFragmnetArguments.putInt("Fragment Index", fragments.indexOf(currentFragment));
   }

   /**
    * Maps the per-media-type view setting to the column used for grouping. Only sections 105, 106
    * and 107 read a preference; any other section keeps 0. Values 2 to 5 choose author sort,
    * publisher, title sort or genre. The default 1, 0 and anything else give null.
    */
   private String getGroupType(int sectionKey) {
      AppPreferencesIf prefs = this.mPreferences;
      int prefVal = 0;
      switch(sectionKey) {
      case 105:
         prefVal = prefs.getIntValue("view_settings_books", 1);
         break;
      case 106:
         prefVal = prefs.getIntValue("view_settings_mags", 1);
         break;
      case 107:
         prefVal = prefs.getIntValue("view_settings_comics", 1);
      }

      String groupType;
      if (prefVal == 2) {
         groupType = "sort_author";
      } else if (prefVal == 3) {
         groupType = "publisher";
      } else if (prefVal == 4) {
         groupType = "sort_title";
      } else if (prefVal == 5) {
         groupType = "genre";
      } else {
         groupType = null;
      }

      String msg = (new StringBuilder()).append("getGroupType(): sectionKey: ").append(sectionKey).append(", Group Type = ").append(groupType).toString();
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", msg);
      return groupType;
   }

   /**
    * Uses the same preference lookup as getGroupType but returns display columns for the query.
    * Value 4 yields two columns, publication name then title. Values outside 2 to 5 yield an empty
    * list.
    */
   private List getGroupDisplayNameTypes(int sectionKey) {
      ArrayList itemDetailsGroupDisplayValueCountTypes = new ArrayList();
      AppPreferencesIf prefs = this.mPreferences;
      int prefVal = 0;
      switch(sectionKey) {
      case 105:
         prefVal = prefs.getIntValue("view_settings_books", 1);
         break;
      case 106:
         prefVal = prefs.getIntValue("view_settings_mags", 1);
         break;
      case 107:
         prefVal = prefs.getIntValue("view_settings_comics", 1);
      }

      if (prefVal == 2) {
         itemDetailsGroupDisplayValueCountTypes.add("author");
      } else if (prefVal == 3) {
         itemDetailsGroupDisplayValueCountTypes.add("publisher");
      } else if (prefVal == 4) {
         itemDetailsGroupDisplayValueCountTypes.add("prismpublicationName");
         itemDetailsGroupDisplayValueCountTypes.add("title");
      } else if (prefVal == 5) {
         itemDetailsGroupDisplayValueCountTypes.add("genre");
      }

      return itemDetailsGroupDisplayValueCountTypes;
   }

   @Override
   public Fragment getItem(int position) {
      // An out-of-range position throws from the list, so callers must stay below getCount.
      return (Fragment)this.mFragmentList.get(position);
   }

   @Override
   public int getCount() {
      return this.mFragmentList.size();
   }

   /**
    * Read after construction to pick the page to show first. Book and group builds may leave it
    * equal to the page count when no row matched.
    */
   public int getFocusedFragmentIndex() {
      return this.mFocusedFragmentIndex;
   }

   /**
    * The superclass rebuilds its saved-state and active-fragment lists. It is only reached with a
    * non-null state, and saveState below always returns null.
    */
   @Override
   public void restoreState(Parcelable pState, ClassLoader loader) {
      LogAdapter.debug("SonyFragmentStatePagerAdapter", "restoreState()");
      super.restoreState(pState, loader);
   }

   @Override
   public Parcelable saveState() {
      LogAdapter.debug("SonyFragmentStatePagerAdapter", "saveState()");
      return null;
   }

   public void setTitleTruncationSize(int truncationSize) {
      this.mTitleTruncationSize = truncationSize;
   }

   @Override
   public CharSequence getPageTitle(int position) {
      return this.getTitle(position);
   }

   /**
    * Non-collection pages are cut at mTitleTruncationSize, and collection pages (section 108) at
    * two thirds of it, using integer division. With the default 18, a collection cut is 18 / 3 * 2
    * = 12. A 20-character collection title becomes its first 12 characters plus "...", while a
    * 20-character book title becomes 18 characters plus "...".
    */
   @Override
   public String getTitle(int position) {
      String result;
      int truncationSize;
      Fragment currentFragment;
      int abbreviationStartIndex;
      if ((currentFragment = this.getItem(position)) instanceof SonyFragmentInterface) {
         abbreviationStartIndex = this.mTitleTruncationSize;
         if (((SonyFragmentInterface)currentFragment).getFragmentSection() == 108) {
            abbreviationStartIndex = abbreviationStartIndex / 3 * 2;
         }

         truncationSize = abbreviationStartIndex;
         abbreviationStartIndex = truncationSize;
         result = ((SonyFragmentInterface)currentFragment).getTitle();
         // A title exactly at the limit is left whole. Only longer titles are cut, so the result
         // can be up to three characters longer than the limit.
         if (result.length() > truncationSize) {
            result = result.substring(0, abbreviationStartIndex) + "...";
         }
      } else {
         // Pages that do not implement SonyFragmentInterface get a placeholder title naming their
         // position instead of causing an exception.
         result = "[Fragment number " + position + " does not support SonyFragmentInterface  interface]";
      }

      return result;
   }

   @Override
   public void notifyDataSetChanged() {
      LogAdapter.debug("SonyFragmentStatePagerAdapter", "notifyDataSetChanged()");
      super.notifyDataSetChanged();
   }

   /**
    * Any section type other than 12, not just 11, counts as book info. This matches
    * createFragmentsList, where only 12 produces library or group pages.
    */
   public boolean isBookInfoAdapter() {
      return this.mSectionType != 12;
   }

   public void cleanup() {
      LogAdapter.verbose("SonyFragmentStatePagerAdapter", "cleanup()");
      // After this, getCount returns 0. The pager must be told with notifyDataSetChanged before it
      // asks for pages again.
      this.mFragmentList.clear();
   }

   /**
    * Same builder choice and focus resolution as the overload taking SonyFragmentStatePagerData,
    * with the values passed in directly. It relies on setupAdapterData having already filled the
    * origin, sort and collection fields.
    */
   private void createFragmentsList(int sectionKey, int stateKey, String groupName, String collectionName, int itemDetail) {
      LogUtil2.appendAndLog((new StringBuilder()).append("getFragments(): sectionKey: ").append(sectionKey).append(", stateKey: ").append(stateKey).append(", collectionName: "), collectionName, "SonyFragmentStatePagerAdapter");
      if (itemDetail == 12) {
         if (stateKey == 9) {
            this.createGroupsItemsFragments(this.getGroupType(sectionKey), sectionKey, stateKey, groupName, this.getGroupDisplayNameTypes(sectionKey));
         } else {
            this.createListOrGridOrGroupsFragments();
         }
      } else {
         this.createBookItemDetailsFragments(stateKey, sectionKey, stateKey == 9 ? this.getGroupType(sectionKey) : null, groupName, itemDetail, collectionName);
      }

      if (this.mFocusedFragmentIndex == -1) {
         this.mFocusedFragmentIndex = 0;

         int i;
         LibraryViewFragment currentFragment;
         int currentFragmentSectionId;
         for(i = 0; i < this.mFragmentList.size(); ++i) {
            currentFragment = (LibraryViewFragment)this.mFragmentList.get(i);
            currentFragmentSectionId = currentFragment.getArguments().getInt("LibView Section");
            if (currentFragmentSectionId == sectionKey) {
               this.mFocusedFragmentIndex = i;
               break;
            }
         }

         if (this.mFocusedFragmentIndex == 0) {
            for(i = 0; i < this.mFragmentList.size(); ++i) {
               currentFragment = (LibraryViewFragment)this.mFragmentList.get(i);
               currentFragmentSectionId = currentFragment.getArguments().getInt("LibView Section");
               if (currentFragmentSectionId == 103) {
                  this.mFocusedFragmentIndex = i;
                  break;
               }
            }
         }
      }

   }
}
