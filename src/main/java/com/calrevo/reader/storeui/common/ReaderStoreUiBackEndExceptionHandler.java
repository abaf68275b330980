/*
 * Turns errors reported by the reader back end into message text and shows each message in a
 * dialog. The constructor stores the back end and a fragment manager, then registers two callbacks
 * with the back end: one that only logs a failed registration, and one that receives each later
 * error. The error callback passes the error and a short phrase describing the interrupted action
 * to the static getErrorMessage. That method chooses the text first by the error's domain and then
 * by its code. When it returns null, no dialog is shown, so returning null is how a case is kept
 * silent.
 */
package com.calrevo.reader.storeui.common;

import android.app.FragmentManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReaderStoreUiBackEndExceptionHandler {

    /**
     * Package-private and not final; registration happens inside the constructor, so this back end
     * is the one that receives the callbacks.
     */
    ReaderStoreUiBackEnd mReaderStoreUiBackEnd;
    /**
     * The error callback reads this field each time it fires rather than capturing it at
     * registration, so dialogs go to whatever manager is stored here at that moment.
     */
    FragmentManager mFragmentManager;

    public ReaderStoreUiBackEndExceptionHandler(ReaderStoreUiBackEnd readerStoreUiBackEnd,
                                                FragmentManager fragmentManager) {

        this.mReaderStoreUiBackEnd = readerStoreUiBackEnd;
        this.mFragmentManager = fragmentManager;

        // Registration is the constructor's last step so that both fields are already assigned
        // before the back end could invoke the error callback.
        registerExceptionHandler();
    }

    private void registerExceptionHandler() {

        // Creates a new dialog object for every reported error; the dialog is only shown when
        // getErrorMessage gives non-null text.
        ReaderStoreUiBackEnd.ExceptionCallback exception_callback = new ReaderStoreUiBackEnd.ExceptionCallback() {
            @Override
            public void call(UnityInteropError error, String whileStr) {
                GeneralInfoDialogFragment loginDialog = new GeneralInfoDialogFragment();
                // The button listener has an empty body, so a click triggers no extra work here
                // beyond what the dialog itself does.
                loginDialog.setOnDialogButtonClickListener(new ReaderDialogFragment.OnDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClicked(ReaderDialogFragment dialog, String buttonName) {
                    }
                });
                // A null result marks an error meant to stay silent, such as a repeated book
                // launch or a cancelled purchase, so the check below skips the dialog for it.
                String errorMessage = getErrorMessage(error, whileStr);
                if(errorMessage != null) {
                    loginDialog.setInfoString(errorMessage);
                    // Every error dialog uses the same tag "error", so a second error shows a
                    // second dialog under an identical tag.
                    loginDialog.show(mFragmentManager, "error");
                }

            }
        };

        // Receives the outcome of the registration itself; a non-null error is only written to the
        // debug log and the constructor still completes normally.
        ReaderStoreUiBackEnd.OperationResultCallback register_callback = new ReaderStoreUiBackEnd.OperationResultCallback() {
            @Override
            public void call(UnityInteropError error) {
                if (error != null) {
                    Log.d("ReaderStoreUiBackEndExceptionHandler", "failed to register Exception Handler");
                }
            }
        };
        mReaderStoreUiBackEnd.registerExceptionHandler(register_callback, exception_callback, true);
    }

    /**
     * Static and independent of any instance state, so it can be called directly with an error
     * object. error.domain is compared with equals, so it must not be null; every branch except
     * the last also reads error.code, and the purchase branch reads error.extraInfo. Returns null
     * for MULTIPLE_BOOK_LAUNCH_ERROR launch errors and CANCELED_ERROR purchase errors. For an
     * unknown domain it returns error.msg unchanged. whileStr is used only by the two server-call
     * domains, where it completes the phrase "There was a problem while ...".
     */
    public static String getErrorMessage(UnityInteropError error, String whileStr) {
        String finalStr = null;

        // Download errors always get a fixed header plus a detail chosen by code; any code not
        // listed falls through to the generic wait-and-retry text at the end of this chain.
        if(error.domain.equals("DownloadError")) {
            String errorDetailAndResolutionStr = null;
            if(error.code.equals("SERVER_CONNECTION_ERROR")) {
                errorDetailAndResolutionStr = "There was a problem while contacting the StoriesAlive server.  " +
                        "Please make sure you are connected to the internet and then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("SERVER_API_VERSION_NO_LONGER_SUPPORTED_ERROR")) {
                errorDetailAndResolutionStr = "Your version of the StoriesAlive app appears to be out-of-date and is no longer supported by the StoriesAlive server.  " +
                        "Please update the app to the latest version and then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("SERVER_DOWN_FOR_MAINTENANCE_ERROR")) {
                errorDetailAndResolutionStr = "The StoriesAlive server is currently unavailable while maintenance is being performed.  " +
                        "Please try download the book again once the maintenance on the StoriesAlive server is complete.";
            } else if(error.code.equals("BAD_USER_SESSION_ERROR")) {
                errorDetailAndResolutionStr = "You are no longer authenticated with the StoriesAlive server.  " +
                        "Please reauthenticate by pressing the refresh button in the upper-left corner of the screen.  " +
                        "Then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("BAD_USER_ACCOUNT_ERROR")) {
                errorDetailAndResolutionStr = "There appears to be a problem with your StoriesAlive account.  " +
                        "Please contact customer support for assistance.";
            } else if(error.code.equals("FAILED_TO_DOWNLOAD_ERROR")) {
                errorDetailAndResolutionStr = "Please wait a little while and try downloading the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("FAILED_TO_UNZIP_ERROR")) {
                errorDetailAndResolutionStr = "The book failed to install. Please try to download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("BOOK_REVISION_NOT_AVAILABLE_ERROR")) {
                errorDetailAndResolutionStr = "The book you are trying to download is not avalible anymore.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("FAILED_TO_OPERATE_ERROR")) {
                errorDetailAndResolutionStr = "The book failed to download. Please try to download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_ENGINE_OUTDATED_ERROR")) {
                // This text is shared word for word by the three book version codes in this
                // domain.
                errorDetailAndResolutionStr = "Your version of the StoriesAlive app appears to be out-of-date and the book you're trying to download is not supported.  " +
                        "Please update the app to the latest version and then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_REVISION_OUTDATED_ERROR")) {
                errorDetailAndResolutionStr = "Your version of the StoriesAlive app appears to be out-of-date and the book you're trying to download is not supported.  " +
                        "Please update the app to the latest version and then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_ENGINE_NOT_SUPPORTED_ERROR")) {
                errorDetailAndResolutionStr = "Your version of the StoriesAlive app appears to be out-of-date and the book you're trying to download is not supported.  " +
                        "Please update the app to the latest version and then try download the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else {
                errorDetailAndResolutionStr = "Please wait a little while and try downloading the book again.  " +
                        "If the problem persists, please contact customer support.";
            }

            // The result is header, blank line, then detail; for FAILED_TO_UNZIP_ERROR it reads
            // "An error occurred while downloading the book.", two newlines, then "The book failed
            // to install. ...".
            finalStr = "An error occurred while downloading the book.\n\n" + errorDetailAndResolutionStr;

        } else if(error.domain.equals("BookLaunchError")) {
            // Book launch errors follow the same header-plus-detail pattern, but the three version
            // codes get different advice here, for example pointing to the 'Update' button.
            String errorDetailAndResolutionStr = null;
            if(error.code.equals("BOOK_REVISION_NOT_AVAILABLE_ERROR")) {
                errorDetailAndResolutionStr = "The book you are trying to open is not avalible anymore.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("FAILED_TO_OPERATE_ERROR")) {
                errorDetailAndResolutionStr = "The book failed to opened. Please try to open the book again.  " +
                        "If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_ENGINE_OUTDATED_ERROR")) {
                errorDetailAndResolutionStr = "This book uses features not supported by your version of the StoriesAlive App."
                        + " Before trying again, ensure that this App is using the latest version on the AppStore,"
                        + " and also apply any available updates for this book if the 'Update' button is present."
                        + " If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_REVISION_OUTDATED_ERROR")) {
                errorDetailAndResolutionStr = "This book uses features no longer supported by your version of the StoriesAlive App."
                        + " Before trying again, please use the 'Update' button in this App"
                        + " to download the book's latest version. If the problem persists, please contact customer support.";
            } else if (error.code.equals("BOOK_ENGINE_NOT_SUPPORTED_ERROR")) {
                errorDetailAndResolutionStr = "The version of the book that you are trying to read appears to be out-of-date with respect to the app."
                        +" Please update the book in the update section and then open the book again."
                        +" If the problem persists, please contact customer support.";
            } else if (error.code.equals("MULTIPLE_BOOK_LAUNCH_ERROR")) {
                // finalStr is still null at this point, so this returns null and the exception
                // callback shows no dialog for this code.
                return finalStr;
            } else {
                errorDetailAndResolutionStr = "Please wait a little while and try open the book again.  " +
                        "If the problem persists, please contact customer support.";
            }

            finalStr = "An error occurred while opening the book.\n\n" + errorDetailAndResolutionStr;


        } else if(error.domain.equals("ReaderServerCallError")) {
            if(error.code.equals("LOW_LEVEL_API_ERROR")) {
                finalStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            }

            // Both branches below build the same sentence, so every code in this domain yields
            // identical detail text that differs only by whileStr; with whileStr "loading the
            // store" it reads "There was a problem while loading the store. Please make sure ...".
            String errorDetailAndResolutionStr;
            if(error.code.equals("SERVER_CONNECTION_ERROR")) {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            } else {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            }

            // Always assigned when the domain matches, so this header-plus-detail string is what
            // the branch returns.
            finalStr = "An error occurred while contacting to the StoriesAlive server.\n\n" + errorDetailAndResolutionStr;

        } else if(error.domain.equals("ReaderServerApiError")) {
            // Codes are grouped into version, maintenance, session and account cases, but every
            // group currently produces the same whileStr-based sentence as the fallback.
            String errorDetailAndResolutionStr;
            //Indicates API version the server no longer supports for the user
            if(error.code.equals("SERVER_API_VERSION_NO_LONGER_SUPPORTED")) {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";

            } else if(error.code.equals("SERVER_DOWN_FOR_MAINTENANCE")) {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            } else if(error.code.equals("SESSION_EXPIRED") ||
                    error.code.equals("SESSION_STALE") ||
                    error.code.equals("INVALID_SESSION")) {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            } else if(error.code.equals("UNKNOWN_USER_ACCOUNT") ||
                    error.code.equals("BLOCKED_USER_ACCOUNT") ||
                    error.code.equals("CLOSED_USER_ACCOUNT")) {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            } else {
                errorDetailAndResolutionStr = "There was a problem while " + whileStr + ". " +
                        "Please make sure you are connected to the internet and then try the request again.  " +
                            "If the problem persists, please contact customer support.";
            }

            finalStr = "An error occurred while contacting to the StoriesAlive server.\n\n" + errorDetailAndResolutionStr;

        }
        else if(error.domain.equals("PurchaseError")) {
            // extraInfo must hold a String under "OperationType". Only the exact value "CANCELING"
            // selects the cancel wording; any other value gives "processing" for the header and
            // "making" for the retry advice.
            String operationTypeStr;
            String userActionStr;
            if (((String)error.extraInfo.get("OperationType")).equals("CANCELING"))
            {
                operationTypeStr = "canceling";
                userActionStr = "canceling";
            }
            else
            {
                operationTypeStr = "processing";
                userActionStr = "making";
            }

            // Base phrase for the header, for example "processing your purchase"; it is extended
            // below only when a product can be parsed.
            String fullOperationStr = operationTypeStr + " your purchase";
            String productTypeStr = null;

            // The "Product" entry is JSON text that is parsed into an RDProduct. A BOOK maps to
            // "book", either subscription type maps to "subscription", and everything else maps to
            // "product".
            if(error.extraInfo.containsKey("Product")) {
                String argJsonStr = (String)error.extraInfo.get("Product");
                try {
                    JSONObject argJsonObj = (JSONObject) new JSONTokener(argJsonStr).nextValue();
                    ReaderStoreUiBackEndDataType.RDProduct product = new ReaderStoreUiBackEndDataType.RDProduct(argJsonObj);

                    if(product.productType == ReaderStoreUiBackEndDataType.ProductType.BOOK) {
                        productTypeStr = "book";
                    } else if(product.productType == ReaderStoreUiBackEndDataType.ProductType.CREDIT_SUBSCRIPTION ||
                            product.productType == ReaderStoreUiBackEndDataType.ProductType.BOOK_LIST_SUBSCRIPTION) {
                        productTypeStr = "subscription";
                    } else {
                        productTypeStr = "product";
                    }

                    // For a book named Sea Tales this gives "processing your purchase of the book
                    // \"Sea Tales\"", with the name inside double quotes.
                    fullOperationStr += " of the " + productTypeStr + " \"" + product.name + "\"";

                } catch(JSONException e) {
                    // A JSON parse failure is only printed; fullOperationStr keeps its base
                    // phrase, so a message is still produced, just without product details.
                    e.printStackTrace();
                }
            }

            // userActionStr is spliced into most texts below; with OperationType "CANCELING" and
            // SERVER_DOWN_FOR_MAINTENANCE_ERROR the advice reads "Please try canceling this
            // purchase again once the maintenance ... is complete."
            String errorDetailAndResolutionStr = null;
            if(error.code.equals("SERVER_CONNECTION_ERROR")) {
                errorDetailAndResolutionStr = "There was a problem while contacting the StoriesAlive server.  " +
                        "Please make sure you are connected to the internet and then try " + userActionStr + " the purchase again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("SERVER_API_VERSION_NO_LONGER_SUPPORTED_ERROR")) {
                errorDetailAndResolutionStr = "Your version of the StoriesAlive app appears to be out-of-date and is no longer supported by the StoriesAlive server.  " +
                        "Please update the app to the latest version and then try " + userActionStr + " this purchase again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("SERVER_DOWN_FOR_MAINTENANCE_ERROR")) {
                errorDetailAndResolutionStr = "The StoriesAlive server is currently unavailable while maintenance is being performed.  " +
                        "Please try " + userActionStr + " this purchase again once the maintenance on the StoriesAlive server is complete.";
            } else if(error.code.equals("BAD_USER_SESSION_ERROR")) {
                errorDetailAndResolutionStr = "You are no longer authenticated with the StoriesAlive server.  " +
                        "Please reauthenticate by pressing the refresh button in the upper-left corner of the screen.  " +
                        "Then try " + userActionStr + " this purchase again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("BAD_USER_ACCOUNT_ERROR")) {
                errorDetailAndResolutionStr = "There appears to be a problem with your StoriesAlive account.  " +
                        "Please contact customer support for assistance.";
            } else if(error.code.equals("PURCHASE_IN_PROGRESS_ERROR")) {
                errorDetailAndResolutionStr = "You appear to be making a purchase on another device.  " +
                        "Please complete or cancel your other purchase and then trying " + userActionStr + " this purchase again.  " +
                        "If the problem persists, please contact customer support.";
            } else if(error.code.equals("CANCELED_ERROR")) {
                // A cancelled purchase returns null while finalStr is still unset, so the user
                // sees no error dialog for it.
                return finalStr;

            } else {
                errorDetailAndResolutionStr = "Please wait a little while and try " + userActionStr + " the purchase again.  " +
                        "If the problem persists, please contact customer support.";
            }

            // Example result: "An error occurred while making" is not produced; the header uses
            // operationTypeStr, giving "An error occurred while processing your purchase of the
            // book \"Sea Tales\".", two newlines, then the detail.
            finalStr = "An error occurred while " + fullOperationStr + ".\n\n" + errorDetailAndResolutionStr;

        } else {
            // Any other domain shows the back end's own message as is; if that message is null,
            // the callback shows no dialog.
            finalStr = error.msg;
        }

        return finalStr;
    }
}
