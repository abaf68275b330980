/*
 * Turns JSON objects handed to store UI callbacks into plain Java holder objects with public
 * fields. Each nested RD class takes a JSONObject in its constructor and reads required keys with
 * getters that throw when a key is missing. It reads optional keys only after an isNull check, so
 * skipped keys keep their field defaults. Enum values arrive as integers and become constants by
 * indexing the enum's values() array, which ties every decoded enum to its wire format by
 * declaration order. Timestamps go through stringToDate, string lists go through
 * JsonArryToStringArray, and any JSON failure is rethrown as an unchecked RuntimeException
 * wrapping the cause.
 */
package com.calrevo.reader.storeui.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own and serves only as a container, so callers reach the nested types as
 * ReaderStoreUiBackEndDataType.RDBook and so on.
 */
public class ReaderStoreUiBackEndDataType {
	
	/////////
	// Enums
	public enum ProductType {
		/**
		 * Constants are decoded by position: the integer 0 maps to BOOK, 1 to CREDIT_SUBSCRIPTION
		 * and 2 to BOOK_LIST_SUBSCRIPTION. Reordering or inserting constants therefore changes
		 * what every received number means.
		 */
		BOOK,
		CREDIT_SUBSCRIPTION,
		BOOK_LIST_SUBSCRIPTION,
	}
	/**
	 * Index 6 gives READING_LEVEL_NONE, which is a value sent explicitly. A JSON null for the
	 * level instead leaves the holder's field null, so callers can see either form for a missing
	 * level.
	 */
	public enum ReadingLevel {
		READING_LEVEL_1,
		READING_LEVEL_2,
		READING_LEVEL_3,
		READING_LEVEL_4,
		READING_LEVEL_5,
		READING_LEVEL_6,
		READING_LEVEL_NONE,
	}
	/**
	 * Integers 0 to 3 are valid here. A larger number makes values()[n] throw
	 * ArrayIndexOutOfBoundsException, which the JSONException handlers in the constructors do not
	 * catch.
	 */
	public enum InteractivityLevel {
		INTERACTIVITY_LEVEL_1,
		INTERACTIVITY_LEVEL_2,
		INTERACTIVITY_LEVEL_3,
		INTERACTIVITY_LEVEL_NONE,
		;
	}
	public enum AgeCategory {
		ANY,
		PRE_READER,
		BEGINNER,
		INTERMEDIATE,
		ADVANCED,
		;
	}
	
	public enum BookVariantDeviceCategory {
		TABLET,
		PHONE;
	}
	
	public enum BookVariantBookEngine {
		IOS_NATIVE,
		UNITY,
		;
	}
	
	/**
	 * Decoded from a product's purchaseState integer, so 0 is NO_ACTIVE_PURCHASE and 3 is
	 * CANCELING_PURCHASE.
	 */
	public enum ProductPurchaseState {
		NO_ACTIVE_PURCHASE,
		INITIATING_PURCHASE,
		ACTIVE_PURCHASE,
		CANCELING_PURCHASE,
		;
	}

	/**
	 * Read from a revision's mediaState integer; for example 5 yields INSTALLED and 2 yields
	 * PARTIALLY_DOWNLOADED.
	 */
	public enum MediaState {
		NOT_DOWNLOADED,
		DOWNLOAD_WAITING,
		PARTIALLY_DOWNLOADED,
		DOWNLOADING,
		INSTALLING,
		INSTALLED,
		;
	}

	static public enum UserType {
		ANONYMOUS,
		NOT_ANONYMOUS,
		;
	}
	
	public enum BookRevisionType {
		FULL_REVISION,
		SAMPLE_REVISION,
		;
	}
	
	/**
	 * Two constants, so only 0 and 1 are accepted for an ownership's ownershipType.
	 */
	public enum OwnershipType {
		BOOK,
		BOOK_LIST_SUBSCRIPTION,
		;
	}
	
	/**
	 * Decoded from RDPurchase's type integer; with nine constants, only indexes 0 through 8 are
	 * valid.
	 */
	public enum PurchaseType {
		FREE,
		BOOK_CREDIT,
		ADMIN_OVERRIDE,
		APPLE_APP_STORE,
		AMAZON_APPSTORE,
		AMAZON_FPS_PURCHASE,
		GOOGLE_PLAY_STORE,
		NO_CHARGE,
		PROMO_CODE,
		;
	}
	
	public enum PurchaseState {
		PENDING,
		CANCELLED,
		VERIFYING,
		VERIFICATION_TIMED_OUT,
		VOIDED,
		PURCHASED;
	}
	
	/**
	 * Sixteen constants, so valid errorCode indexes run from 0 to 15; the value is decoded only
	 * when the purchase JSON carries a non-null errorCode.
	 */
	public enum PurchaseError {
		MANUALLY_CANCELLED,
		SK_ERROR_UNKNOWN,
		SK_ERROR_CLIENT_INVALID,
		SK_ERROR_PAYMENT_CANCELLED,
		SK_ERROR_PAYMENT_INVALID,
		SK_ERROR_PAYMENT_NOT_ALLOWED,
		VERIFICATION_SERVER_NOT_REACHABLE,
		VERIFICATION_SERVER_NOT_AVAILABLE,
		APP_STORE_VERIFICATION_FAILED,
		APP_STORE_PRODUCT_CODE_MISMATCH,
		APP_STORE_TRANSACTION_EXISTS_FOR_SAME_USER,
		APP_STORE_TRANSACTION_EXISTS_FOR_OTHER_USER,
		APP_STORE_ORIGINAL_TRANSACTION_EXISTS_FOR_OTHER_USER,
		APP_STORE_ORIGINAL_TRANSACTION_DOES_NOT_EXIST,
		PRODUCT_ALREADY_PURCHASED,
		INSUFFICIENT_BOOK_CREDITS,
		;
	}
	
	/**
	 * Position 2 is EXPIRED, which RDOwnership also uses as its default when the key is missing or
	 * null.
	 */
	public enum SubscriptionExpirationState {
		NOT_EXPIRED,
		EXPIRING,
		EXPIRED,
		;
	}
	
	//////////////////
	// Data Structures
	
	static private Date stringToDate(String date_string) {
		// A new formatter is built on each call because SimpleDateFormat keeps mutable parse state
		// and is not thread-safe. The pattern requires seconds followed directly by a numeric zone
		// offset such as +0000, and Locale.US keeps parsing independent of the device's default
		// locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		Date the_date = new Date();
		try {
			the_date = format.parse(date_string);
		} catch (ParseException e) {
			// A string the pattern cannot parse from its start becomes an unchecked exception, so
			// one malformed date aborts construction of the whole enclosing object.
			throw new RuntimeException("Failed to parse JSON argument Date passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);
		}
		return the_date;
	}
	
	/**
	 * Copies a JSON array into a String array of the same length; an empty JSON array yields a
	 * zero-length array rather than null.
	 */
	static private String[] JsonArryToStringArray(JSONArray json_array) {
		String[] string_array = new String[ json_array.length() ];
		for ( int i=0; i<json_array.length(); i++ ) {
			try {
				// An element that getString rejects becomes a RuntimeException, which also escapes
				// the calling constructor because that constructor only catches JSONException.
				string_array[i] = json_array.getString(i);
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument String array passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		return string_array;
	}
	
	/**
	 * A store item as shown to the UI. Identity, texts, image URLs, dates and purchase state are
	 * required. Store codes, the linked book or book list, catalogue levels, price and
	 * subscription length are optional.
	 */
	static public class RDProduct {
		/**
		 * Required keys are read first, so a missing one throws before any optional key is
		 * examined and the caller never receives a partly built object.
		 */
		public RDProduct(JSONObject argJsonObj) {
			super();
			try {
				productId = argJsonObj.getString("productId");
				// productType indexes ProductType by position, so a value of 1 gives
				// CREDIT_SUBSCRIPTION.
				productType = ProductType.values()[argJsonObj.getInt("productType")];
				name = argJsonObj.getString("name");
				shortDescription = argJsonObj.getString("shortDescription");
				longDescription = argJsonObj.getString("longDescription");
				smallThumbnailUrl = argJsonObj.getString("smallThumbnailUrl");
				largeThumbnailUrl = argJsonObj.getString("largeThumbnailUrl");
				coverflowImageUrl = argJsonObj.getString("coverflowImageUrl");
				screenshotUrls = JsonArryToStringArray(argJsonObj.getJSONArray("screenshotUrls"));
				releaseDate = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("releaseDate"));
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				purchaseState = ProductPurchaseState.values()[argJsonObj.getInt("purchaseState")];
				activePurchaseId = argJsonObj.getString("activePurchaseId");
				// isNull is true both when the key is absent and when it holds JSON null, so
				// either case leaves the field at its null initializer.
				if ( ! argJsonObj.isNull("appleAppStoreProductCode")) {
					appleAppStoreProductCode = argJsonObj.getString("appleAppStoreProductCode");
				}
				if ( ! argJsonObj.isNull("googlePlayStoreProductCode")) {
					googlePlayStoreProductCode = argJsonObj.getString("googlePlayStoreProductCode");
				}
				if ( ! argJsonObj.isNull("bookListId")) {
					bookListId = argJsonObj.getString("bookListId");
				}
				if ( ! argJsonObj.isNull("bookId")) {
					bookId = argJsonObj.getString("bookId");
				}
				if ( ! argJsonObj.isNull("ageCategory")) {
					ageCategory = AgeCategory.values()[argJsonObj.getInt("ageCategory")];
				}
				if ( ! argJsonObj.isNull("durationOfSubscriptionPeriod")) {
					durationOfSubscriptionPeriod = argJsonObj.getInt("durationOfSubscriptionPeriod");
				}
				if ( ! argJsonObj.isNull("isFpsProduct")) {
					isFpsProduct = argJsonObj.getBoolean("isFpsProduct");
				}
				if ( ! argJsonObj.isNull("price")) {
					// The price is read with getString and built into a BigDecimal, so decimal
					// amounts stay exact instead of passing through a double. Text that BigDecimal
					// cannot parse throws NumberFormatException, which the catch below does not
					// handle.
					price = new BigDecimal(argJsonObj.getString("price"));
				}
				if ( ! argJsonObj.isNull("readingLevel")) {
					readingLevel = ReadingLevel.values()[argJsonObj.getInt("readingLevel")];
				}
				if ( ! argJsonObj.isNull("interactivityLevel")) {
					interactivityLevel = InteractivityLevel.values()[argJsonObj.getInt("interactivityLevel")];
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDProduct passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String productId;
		public ProductType productType;
		public String name;
		public String shortDescription;
		public String longDescription;
		public String smallThumbnailUrl;
		public String largeThumbnailUrl;
		public String coverflowImageUrl;
		public String[] screenshotUrls;
		public Date releaseDate;
		public Date lastModifiedTime;
		public ProductPurchaseState purchaseState;
		public String activePurchaseId;
		/**
		 * These explicit null initializers are the values callers see for every optional key the
		 * constructor skipped.
		 */
		public String appleAppStoreProductCode = null;
		public String googlePlayStoreProductCode = null;
		public String bookListId = null;
		public String bookId = null;
		public AgeCategory ageCategory = null;
		/**
		 * Boxed Integer and Boolean are used instead of primitives, so an absent value stays
		 * distinguishable from 0 or false.
		 */
		public Integer durationOfSubscriptionPeriod = null;
		public Boolean isFpsProduct = null;
		public BigDecimal price = null;
		public ReadingLevel readingLevel = null;
		public InteractivityLevel interactivityLevel = null;
	}
	
	/**
	 * One revision of a book together with its local download and install state. It can be built
	 * on its own or nested inside RDBook.
	 */
	static public class RDRevision {
		public RDRevision(JSONObject argJsonObj) {
			super();
			try {
				revisionId = argJsonObj.getString("revisionId");
				revisionNumber = argJsonObj.getInt("revisionNumber");
				revisionString = argJsonObj.getString("revisionString");
				releaseDate = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("releaseDate"));
				releaseNotes = argJsonObj.getString("releaseNotes");
				bookApiVersion = argJsonObj.getInt("bookApiVersion");
				sizeOfZip = argJsonObj.getInt("sizeOfZip");
				sizeOfInstalledZip = argJsonObj.getInt("sizeOfInstalledZip");
				bookVariantDeviceCategory = BookVariantDeviceCategory.values()[argJsonObj.getInt("bookVariantDeviceCategory")];
				mediaState = MediaState.values()[argJsonObj.getInt("mediaState")];
				downloadProgress = argJsonObj.getInt("downloadProgress");
				lastOpenedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastOpenedTime"));
				zippedFileLocation = argJsonObj.getString("zippedFileLocation");
				unzippedFileLocation = argJsonObj.getString("unzippedFileLocation");
				personalizationFileLocation = argJsonObj.getString("personalizationFileLocation");
				bookReadCount = argJsonObj.getInt("bookReadCount");
				// The engine string is required, while the engine enum index may be null, in which
				// case bookVariantBookEngine stays null.
				bookVariantBookEngineString = argJsonObj.getString("bookVariantBookEngineString");
				if ( ! argJsonObj.isNull("bookVariantBookEngine")) {
					bookVariantBookEngine = BookVariantBookEngine.values()[argJsonObj.getInt("bookVariantBookEngine")];
				}
				// startDownloadTime is optional, but when present it must match the same timestamp
				// pattern as the required dates.
				if ( ! argJsonObj.isNull("startDownloadTime") ) {
					startDownloadTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("startDownloadTime"));
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDRevision passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String revisionId;
		/**
		 * Primitive int fields cannot hold null, so each of these keys must be present with a
		 * numeric value or construction fails.
		 */
		public int revisionNumber;
		public String revisionString;
		public Date releaseDate;
		public String releaseNotes;
		public int bookApiVersion;
		public int sizeOfZip;
		public int sizeOfInstalledZip;
		public BookVariantDeviceCategory bookVariantDeviceCategory;
		public MediaState mediaState;
		public int downloadProgress;
		public Date lastOpenedTime;
		public String zippedFileLocation;
		public String unzippedFileLocation;
		public String personalizationFileLocation;
		public int bookReadCount;
		public String bookVariantBookEngineString;
		public BookVariantBookEngine bookVariantBookEngine;
		public Date startDownloadTime;
	}
	
	/**
	 * Catalogue view of a single book. It carries ownership flags and up to six nested revisions
	 * describing what is published, installed and currently being installed.
	 */
	static public class RDBook {
		public RDBook(JSONObject argJsonObj) {
			super();
			try {
				bookId = argJsonObj.getString("bookId");
				name = argJsonObj.getString("name");
				shortDescription = argJsonObj.getString("shortDescription");
				longDescription = argJsonObj.getString("longDescription");
				smallThumbnailUrl = argJsonObj.getString("smallThumbnailUrl");
				largeThumbnailUrl = argJsonObj.getString("largeThumbnailUrl");
				coverflowImageUrl = argJsonObj.getString("coverflowImageUrl");
				screenshotUrls = JsonArryToStringArray(argJsonObj.getJSONArray("screenshotUrls"));
				releaseDate = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("releaseDate"));
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				currentlyOwned = argJsonObj.getBoolean("currentlyOwned");
				isFreeBook = argJsonObj.getBoolean("isFreeBook");
				if (!argJsonObj.isNull("subscriptionId")) {
					subscriptionId = argJsonObj.getString("subscriptionId");
				}
				
				if (!argJsonObj.isNull("ageCategory")) {
					ageCategory = ReaderStoreUiBackEndDataType.AgeCategory.values()[argJsonObj.getInt("ageCategory")];
				}
				if (!argJsonObj.isNull("readingLevel")) {
					readingLevel = ReaderStoreUiBackEndDataType.ReadingLevel.values()[argJsonObj.getInt("readingLevel")];
				}
				if (!argJsonObj.isNull("interactivityLevel")) {
					interactivityLevel = ReaderStoreUiBackEndDataType.InteractivityLevel.values()[argJsonObj.getInt("interactivityLevel")];
				}
				// Each nested revision is parsed by RDRevision's own constructor. Its failures
				// arrive as RuntimeException and pass straight through this catch, so the error
				// message names RDRevision rather than RDBook.
				if (!argJsonObj.isNull("latestFullRevision")) {
					latestFullRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("latestFullRevision"));
				}
				if (!argJsonObj.isNull("latestSampleRevision")) {
					latestSampleRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("latestSampleRevision"));
				}
				if (!argJsonObj.isNull("installedFullRevision")) {
					installedFullRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("installedFullRevision"));
				}
				if (!argJsonObj.isNull("installedSampleRevision")) {
					installedSampleRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("installedSampleRevision"));
				}
				if (!argJsonObj.isNull("installingFullRevision")) {
					installingFullRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("installingFullRevision"));
				}
				if (!argJsonObj.isNull("installingSampleRevision")) {
					installingSampleRevision = new ReaderStoreUiBackEndDataType.RDRevision(argJsonObj.getJSONObject("installingSampleRevision"));
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDBook passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String bookId;
		public String name;
		public String shortDescription;
		public String longDescription;

		public String smallThumbnailUrl;
		public String largeThumbnailUrl;
		public String coverflowImageUrl;
		public String[] screenshotUrls;
		public Date releaseDate;
		public Date lastModifiedTime;
		public boolean currentlyOwned;
		public boolean isFreeBook;
		/**
		 * Has no explicit initializer, but as an object field it starts null and stays null when
		 * subscriptionId is absent or JSON null.
		 */
		public String subscriptionId;
		
		/**
		 * Slots for the latest, installed and installing revision, each in full and sample form.
		 * Any slot may be null when the JSON has no such revision.
		 */
		public RDRevision latestFullRevision = null;
		public RDRevision latestSampleRevision = null;
		public RDRevision installedFullRevision = null;
		public RDRevision installedSampleRevision = null;
		public RDRevision installingFullRevision = null;
		public RDRevision installingSampleRevision = null;
		public AgeCategory ageCategory = null;
		public ReadingLevel readingLevel = null;
		public InteractivityLevel interactivityLevel = null;
	}
	
	/**
	 * A named group of books that refers to its members only by identifier strings, not by nested
	 * book objects.
	 */
	static public class RDBookList {
		public RDBookList(JSONObject argJsonObj) {
			super();
			try {
				bookListId = argJsonObj.getString("bookListId");
				bookIds = JsonArryToStringArray(argJsonObj.getJSONArray("bookIds"));
				name = argJsonObj.getString("name");
				shortDescription = argJsonObj.getString("shortDescription");
				longDescription = argJsonObj.getString("longDescription");
				smallThumbnailUrl = argJsonObj.getString("smallThumbnailUrl");
				largeThumbnailUrl = argJsonObj.getString("largeThumbnailUrl");
				coverflowImageUrl = argJsonObj.getString("coverflowImageUrl");
				screenshotUrls = JsonArryToStringArray(argJsonObj.getJSONArray("screenshotUrls"));
				releaseDate = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("releaseDate"));
				currentlyOwned = argJsonObj.getBoolean("currentlyOwned");
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				if ( ! argJsonObj.isNull("ageCategory")) {
					ageCategory = AgeCategory.values()[argJsonObj.getInt("ageCategory")];
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDBookList passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String bookListId;
		public String[] bookIds;
		public String name;

		public String shortDescription;
		public String longDescription;

		public String smallThumbnailUrl;
		public String largeThumbnailUrl;
		public String coverflowImageUrl;
		public String[] screenshotUrls;
		public Date releaseDate;
		public boolean currentlyOwned;
		public Date lastModifiedTime;
		/**
		 * Has no explicit initializer, yet it still defaults to null when the constructor skips
		 * ageCategory.
		 */
		public AgeCategory ageCategory;
	}

	/**
	 * A curated, named list of product identifiers that may point to one other product list
	 * through associatedProductListId.
	 */
	static public class RDProductList {
		public RDProductList(JSONObject argJsonObj) {
			super();
			try {
				curatedProductListId = argJsonObj.getString("curatedProductListId");
				name = argJsonObj.getString("name");
				handle = argJsonObj.getString("handle");
				productIds = JsonArryToStringArray(argJsonObj.getJSONArray("productIds"));
				isFreeCategory = argJsonObj.getBoolean("isFreeCategory");
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				if (!argJsonObj.isNull("associatedProductListId")) {
					associatedProductListId = argJsonObj.getString("associatedProductListId");
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDProductList passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String curatedProductListId;
		public String name;
		public String handle;
		public String[] productIds;
		/**
		 * Declared as a boxed Boolean, but the key is required, so after construction the field is
		 * non-null.
		 */
		public Boolean isFreeCategory;
		public Date lastModifiedTime;
		public String associatedProductListId;
	}
	
	/**
	 * All four keys are required; either identifier array may be empty but is never null after
	 * construction.
	 */
	static public class RDLibraryList {
		public RDLibraryList(JSONObject argJsonObj) {
			super();
			try {
				libraryListId = argJsonObj.getString("libraryListId");
				name = argJsonObj.getString("name");
				ownedAndDownloadedBookIds = JsonArryToStringArray(argJsonObj.getJSONArray("ownedAndDownloadedBookIds"));
				sampleProductIds = JsonArryToStringArray(argJsonObj.getJSONArray("sampleProductIds"));
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDLibraryList passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String libraryListId;
		public String name;
		public String[] ownedAndDownloadedBookIds;
		public String[] sampleProductIds;
	}
	
	/**
	 * Every key, including productId and externalUrl, is required, so the JSON must carry both
	 * strings for a slot to be built.
	 */
	static public class RDMarketingSlot {
		public RDMarketingSlot(JSONObject argJsonObj) {
			super();
			try {
				marketingSlotId = argJsonObj.getString("marketingSlotId");
				handle = argJsonObj.getString("handle");
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				smallImageUrl = argJsonObj.getString("smallImageUrl");
				largeImageUrl = argJsonObj.getString("largeImageUrl");
				upsellImageUrl = argJsonObj.getString("upsellImageUrl");
				productId = argJsonObj.getString("productId");
				externalUrl = argJsonObj.getString("externalUrl");
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDMarketingSlot passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String marketingSlotId;
		public String handle;
		public Date lastModifiedTime;
		public String smallImageUrl;
		public String largeImageUrl;
		public String upsellImageUrl;
		public String productId;
		public String externalUrl;
	}

	/**
	 * Ownership of a book or a book-list subscription; ids, purchase references and expiration
	 * data are read only when present.
	 */
	static public class RDOwnership {
		public RDOwnership(JSONObject argJsonObj) {
			super();
			try {
				ownershipId = argJsonObj.getString("ownershipId");
				// Index 0 gives BOOK and 1 gives BOOK_LIST_SUBSCRIPTION.
				ownershipType = OwnershipType.values()[argJsonObj.getInt("ownershipType")];
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				if (!argJsonObj.isNull("bookId")) {
					bookId = argJsonObj.getString("bookId");
				}
				if (!argJsonObj.isNull("purchaseId")) {
					purchaseId = argJsonObj.getString("purchaseId");
				}
				if (!argJsonObj.isNull("bookListId")) {
					bookListId = argJsonObj.getString("bookListId");
				}
				if (!argJsonObj.isNull("lastPurchaseId")) {
					lastPurchaseId = argJsonObj.getString("lastPurchaseId");
				}
				if (!argJsonObj.isNull("lastExpirationTime")) {
					lastExpirationTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastExpirationTime"));
				}
				// When this key is absent or null, the field keeps its initializer value EXPIRED.
				// Field initializers run right after super() and before the rest of the
				// constructor body.
				if (!argJsonObj.isNull("subscriptionExpirationState")) {
					subscriptionExpirationState = SubscriptionExpirationState.values()[argJsonObj.getInt("subscriptionExpirationState")];
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDMarketingSlot passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String ownershipId;
		public OwnershipType ownershipType;
		public Date lastModifiedTime;
		public String bookId;
		public String purchaseId;
		public String bookListId;
		public String lastPurchaseId;
		public Date lastExpirationTime;
		/**
		 * Unlike the other optional fields, this one defaults to EXPIRED rather than null.
		 */
		public SubscriptionExpirationState subscriptionExpirationState = SubscriptionExpirationState.EXPIRED;
	}

	/**
	 * Connection and tracking settings for one backend server. Every key, including the
	 * isProdServer flag, is required.
	 */
	static public class RDServerDetail {
		public RDServerDetail(JSONObject argJsonObj) {
			super();
			try {
				name = argJsonObj.getString("name");
				displayName = argJsonObj.getString("displayName");
				serverHost = argJsonObj.getString("serverHost");
				analyticsProjectId = argJsonObj.getString("analyticsProjectId");
				analyticsWriteKey = argJsonObj.getString("analyticsWriteKey");
				hasOffersMobileAppTrackingAdvertiserId = argJsonObj.getString("hasOffersMobileAppTrackingAdvertiserId");
				hasOffersMobileAppTrackingConversionKey = argJsonObj.getString("hasOffersMobileAppTrackingConversionKey");
				hasOffersMobileAppTrackingAppId = argJsonObj.getString("hasOffersMobileAppTrackingAppId");
				isProdServer = argJsonObj.getBoolean("isProdServer");
			} catch (JSONException e) {
				throw new RuntimeException("Failed to parse JSON argument RDServerDetail passed to ReaderStoreUiBackEnd callback:  " + e.getMessage(), e);				
			}
		}
		public String name;
		public String displayName;
		public String serverHost;
		public String analyticsProjectId;
		public String analyticsWriteKey;
		public String hasOffersMobileAppTrackingAdvertiserId;
		public String hasOffersMobileAppTrackingConversionKey;
		public String hasOffersMobileAppTrackingAppId;
		public boolean isProdServer;
	}
	
	/**
	 * A single purchase attempt with its state, payment route and, when the purchase failed, an
	 * error code and message.
	 */
	static public class RDPurchase {
		public RDPurchase(JSONObject argJsonObj) {
			super();
			try {
				purchaseId = argJsonObj.getString("purchaseId");
				productId = argJsonObj.getString("productId");
				// state indexes PurchaseState, so 0 gives PENDING and 5 gives PURCHASED; type
				// indexes PurchaseType the same way.
				state = PurchaseState.values()[argJsonObj.getInt("state")];
				type = PurchaseType.values()[argJsonObj.getInt("type")];
				effectiveTransactionTimestamp = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("effectiveTransactionTimestamp"));
				lastModifiedTime = ReaderStoreUiBackEndDataType.stringToDate(argJsonObj.getString("lastModifiedTime"));
				// When errorCode is absent or null, the field ends up null. Otherwise its integer
				// indexes PurchaseError; for example, 14 gives PRODUCT_ALREADY_PURCHASED.
				if (!argJsonObj.isNull("errorCode")) {
					errorCode = PurchaseError.values()[argJsonObj.getInt("errorCode")];
				} else {
					errorCode = null;
				}
				// errorMessage is optional and independent of errorCode, so either one can be set
				// without the other.
				if (!argJsonObj.isNull("errorMessage")) {
					errorMessage = argJsonObj.getString("errorMessage");
				} else {
					errorMessage = null;
				}
			} catch (JSONException e) {
				throw new RuntimeException("Failed to convert JSON object into RDPurchase:  " + e.getMessage(), e);
			}
		}
		public String purchaseId;
		public String productId;
		public PurchaseState state;
		public PurchaseType type;
		public Date effectiveTransactionTimestamp;
		public Date lastModifiedTime;
		public PurchaseError errorCode;
		public String errorMessage;
	}
}
