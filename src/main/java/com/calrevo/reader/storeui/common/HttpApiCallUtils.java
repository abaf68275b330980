package com.calrevo.reader.storeui.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class containing utility methods for making HTTP API calls and reading and writing request
 * and response data.
 */
public class HttpApiCallUtils {
    /**
     * Each retry sends the full POST again on a new connection, so the server may receive the same
     * request body more than once.
     */
    private static final String LOG_TAG = "HttpApiCallUtils";

    /**
     * Maximum number of retry attempts for an HTTP URL connection EOFException error that occurs
     * during an HTTP API call.
     */
    private static final int MAX_HTTP_URL_CONNECTION_EOF_EXCEPTION_RETRY_ATTEMPTS = 100;

    /**
     * HttpErrorException is the HTTP API call related {@link Exception} that is thrown when the
     * server we send HTTP API call to fails to process the request due to an error on its side
     * (e.g. due to a HTTP 500 Internal Server Error), a condition that occurs when the server
     * returns an HTTP response with a non-success status code.
     */
    public static class HttpErrorException extends Exception {

        //-- Begin member variables ---------------------------------------------------------------

        /**
         * The HTTP response code received from the server
         */
        private final int mResponseCode;

        /**
         * The error response body received from the server
         */
        private final String mResponseBody;

        //-- End member variables -----------------------------------------------------------------

        //-- Begin constructor/destructor ---------------------------------------------------------

        /**
         * Constructs a new HttpErrorException
         *
         * @param responseCode The error response code received from the server
         * @param responseBody The error response body received from the server
         * @param message message describing the exception
         */
        public HttpErrorException(int responseCode, String responseBody, String message) {
            // A null cause leaves getCause() null, which is what callers see when the error body
            // was read and decoded without trouble.
            this(responseCode, responseBody, message, null);
        }

        /**
         * Constructs a new HttpErrorException
         *
         * @param responseCode The error response code received from the server
         * @param responseBody The error response body received from the server
         * @param message message describing the exception
         * @param cause the {@link Throwable} that caused this exception to be thrown.
         */
        public HttpErrorException(int responseCode, String responseBody, String message,
                                  Throwable cause) {
            // The message passed to super is only the base text; getMessage() below adds the code
            // and body each time it is called.
            super(message, cause);
            mResponseCode = responseCode;
            mResponseBody = responseBody;
        }

        //-- End constructor/destructor -----------------------------------------------------------

        //-- Begin getter methods -----------------------------------------------------------------

        @Override
        public String getMessage() {
            // Include the HTTP response code and response body of the HTTP API call in the
            // message to make it easier to debug an HTTP API call failure after an exception
            // with this type is caught and logged for the failure

            String internalMsg = super.getMessage();
            // Example: base "Bad call", code 500 and body "oops" give: Bad call (HTTP response
            // code = 500, HTTP response body = """oops"""). A null body prints as null. toString()
            // and logged stack traces also show this expanded text.
            return String.format("%s (HTTP response code = %s, HTTP response body = " +
                    "\"\"\"%s\"\"\")", internalMsg, mResponseCode, mResponseBody);
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getResponseBody() {
            return mResponseBody;
        }

        //-- End getter methods -------------------------------------------------------------------
    }

    /**
     * Sends an HTTP GET request to the specified {@link URL} and returns the response data.
     *
     * @param url the {@link URL} to send the HTTP GET request to.
     * @return the HTTP response data from the HTTP GET request.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     * @throws HttpErrorException if the server we send HTTP API call to fails to process the
     * request due to an error on its side (e.g. due to a HTTP 500 Internal Server Error), a
     * condition that occurs when the server returns an HTTP response with a non-success status
     * code.
     */
    public static byte[] sendHttpGetRequest(URL url) throws IOException, HttpErrorException {
        // Stays null if openConnection() throws, so the finally block only disconnects a
        // connection that was actually opened.
        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = (HttpURLConnection) url.openConnection();
            httpUrlConn.setRequestMethod("GET");

            try {
                httpUrlConn.connect();
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to connect to remote " +
                        "server for HTTP API call", httpUrlConn), e);
            }

            // The code is checked before reading the body because HttpURLConnection's
            // getInputStream() throws on error codes. Checking first lets the error body come from
            // the error stream and the code reach the caller in an HttpErrorException.
            checkForResponseError(httpUrlConn);

            return readResponseData(httpUrlConn);
        } finally {
            // disconnect() runs on every path, including HttpErrorException, so no failure leaves
            // the connection open.
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
        }
    }

    /**
     * Sends an HTTP POST request to the specified {@link URL} with the specified request data
     * and returns the response data.
     * <p>
     * This is equivalent to calling
     * {@code sendHttpPostRequest(url, requestData, null)}.
     */
    public static byte[] sendHttpPostRequest(URL url, byte[] requestData) throws IOException,
            HttpErrorException {
        // With a null contentType no content-type header is set on the request.
        return sendHttpPostRequest(url, requestData, null);
    }

    /**
     * Sends an HTTP POST request to the specified {@link URL} with the specified request data
     * and returns the response data.
     * <p>
     * <b>Note:</b> If an {@link EOFException} occurs, the request is retried (logging a warning
     * each time) up to {@link #MAX_HTTP_URL_CONNECTION_EOF_EXCEPTION_RETRY_ATTEMPTS} additional
     * times without any delay between retries.
     *
     * @param url the {@link URL} to send the HTTP POST request to.
     * @param requestData the request data to send to the server via the HTTP POST request.
     * @param contentType the MIME type of the request data.
     * @return the HTTP response data from the HTTP POST request.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     * @throws HttpErrorException if the server we send HTTP API call to fails to process the
     * request due to an error on its side (e.g. due to a HTTP 500 Internal Server Error), a
     * condition that occurs when the server returns an HTTP response with a non-success status
     * code.
     */
    public static byte[] sendHttpPostRequest(URL url, byte[] requestData, String contentType)
            throws IOException, HttpErrorException {
        // Holds the EOF failure of the current attempt, either a bare EOFException or an
        // IOException whose direct cause is one.
        IOException eofException;
        // The first attempt runs with a count of 0. The count is compared only after a failure, so
        // with a maximum of 100 the request is sent at most 101 times (counts 0 through 100)
        // before the exception is rethrown.
        int retryAttemptCount = 0;
        do {
            // Reset on every pass so an EOF from an earlier attempt is never rethrown after a
            // later one.
            eofException = null;

            try {
                // A successful attempt returns straight out of the loop. An HttpErrorException is
                // not caught here, so it is never retried.
                return sendHttpPostRequestInternal(url, requestData, contentType);
            } catch (EOFException e) {
                // HttpURLConnection threw an EOFException
                eofException = e;
            } catch (IOException e1) {
                // This class's own methods wrap a connect, write or read failure once in an
                // IOException that carries the URL, so an EOF from those steps arrives as the
                // direct cause. An EOFException nested any deeper is not retried.
                if (e1.getCause() instanceof EOFException) {
                    // The EOFException may be wrapped in a more generic IOException
                    eofException = e1;
                } else {
                    // We are only retrying if EOFException is thrown from the HTTP URL connection
                    // so if an EOFException wasn't thrown from the HTTP URL connection rethrow
                    // the exception as the exception is not something we have to retry for.
                    throw e1;
                }
            }

            if (eofException != null) {
                // There is no delay between attempts, so the retries run back to back.
                if (retryAttemptCount >= MAX_HTTP_URL_CONNECTION_EOF_EXCEPTION_RETRY_ATTEMPTS) {
                    // We reached the max. number of EOFException retry attempts, so rethrow
                    // the EOFException
                    throw eofException;
                } else {
                    // Log that we received an EOFException so that if/when this causes an error
                    // we know what error triggered this error.
                    Log.w(LOG_TAG, getHttpApiCallErrorMessage(String.format("Failed to connect " +
                            "to remote server for HTTP API call due to EOFException being thrown." +
                            "  Retrying... (on attempt %s of %s)",
                            retryAttemptCount, MAX_HTTP_URL_CONNECTION_EOF_EXCEPTION_RETRY_ATTEMPTS),
                            url, "POST"));
                }
            }

            // Reached only after a logged EOF retry, because every other outcome returns or throws
            // above.
            ++retryAttemptCount;

        } while (true);
    }

    /**
     * Writes the specified request data to the specified {@link HttpURLConnection}.
     *
     * @param httpUrlConn the {@link HttpURLConnection} to write the specified request data to.
     * @param requestData the request data.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     */
    public static void writeRequestData(HttpURLConnection httpUrlConn, byte[] requestData)
        throws IOException {

        OutputStream outputStream = null;
        // Tells the finally block whether a close failure is the only error, in which case it is
        // thrown, or a second one, in which case it is only logged so the original write exception
        // keeps propagating.
        boolean successfullyWroteToOutputStream = false;
        try {
            try {
                outputStream = httpUrlConn.getOutputStream();
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to get output stream of " +
                        "HTTP URL connection for HTTP API call", httpUrlConn), e);
            }

            try {
                outputStream.write(requestData);
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to write request data to " +
                        "output stream of HTTP URL connection for HTTP API call", httpUrlConn), e);
            }

            successfullyWroteToOutputStream = true;
        } finally {
            if (outputStream != null) {
                // Exception rather than IOException is caught so that an unchecked failure from
                // close() still goes through the same throw-or-log rule.
                Throwable exceptionFromClosingOutputStream = null;
                try {
                    outputStream.close();
                } catch (Exception e) {
                    exceptionFromClosingOutputStream = e;
                }
                if (exceptionFromClosingOutputStream != null) {
                    if (successfullyWroteToOutputStream) {
                        if (exceptionFromClosingOutputStream instanceof IOException) {
                            // Add additional debug information to exception before re-throwing
                            throw new IOException(getHttpApiCallErrorMessage("Failed to close " +
                                    "output stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingOutputStream);
                        } else {
                            // Throw an unchecked exception from the caught exception as
                            // we successfully wrote the request data above but don't want to
                            // restrict callers of this method unnecessarily by needing to catch
                            // this case if this case occurs
                            throw new RuntimeException(getHttpApiCallErrorMessage("Failed to close " +
                                    "output stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingOutputStream);
                        }
                    } else {
                        // An exception was already thrown by this "try" block when writing the
                        // request data, so log that a second exception occurred rather than
                        // rethrowing this exception
                        Log.e(LOG_TAG, getHttpApiCallErrorMessage("Failed to close output stream " +
                                "of HTTP URL connection for HTTP API call while another exception " +
                                "was propagating", httpUrlConn), exceptionFromClosingOutputStream);
                    }
                }
            }
        }
    }

    /**
     * Reads response data from the specified {@link HttpURLConnection}.
     *
     * @param httpUrlConn the {@link HttpURLConnection} to read the response data from.
     * @return the response data of the HTTP API call.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     */
    public static byte[] readResponseData(HttpURLConnection httpUrlConn) throws IOException {
        byte[] responseData;

        // Stays null if getInputStream() throws, and then the finally block has nothing to close.
        InputStream inputStream = null;
        boolean successfullyReadFromInputStream = false;
        try {
            try {
                inputStream = httpUrlConn.getInputStream();
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to get input stream of " +
                        "HTTP URL connection for HTTP API call", httpUrlConn), e);
            }

            try {
                // The whole body is buffered in memory, so its size is bounded only by available
                // heap.
                responseData = readAllBytes(inputStream);
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to read response data from " +
                        "input stream of HTTP URL connection for HTTP API call", httpUrlConn), e);
            }

            // Set only after the body was fully read. A close failure after this point is thrown;
            // before it, the failure is logged so the read exception propagates.
            successfullyReadFromInputStream = true;
        } finally {
            if (inputStream != null) {
                Throwable exceptionFromClosingInputStream = null;
                try {
                    inputStream.close();
                } catch (Exception e) {
                    exceptionFromClosingInputStream = e;
                }
                if (exceptionFromClosingInputStream != null) {
                    if (successfullyReadFromInputStream) {
                        if (exceptionFromClosingInputStream instanceof IOException) {
                            // Add additional debug information to exception before re-throwing
                            throw new IOException(getHttpApiCallErrorMessage("Failed to close " +
                                    "input stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingInputStream);
                        } else {
                            // Throw an unchecked exception from the caught exception as
                            // we successfully read the response data above but don't want to
                            // restrict callers of this method unnecessarily by needing to catch
                            // this case if this case occurs
                            throw new RuntimeException(getHttpApiCallErrorMessage("Failed to close " +
                                    "input stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingInputStream);
                        }
                    } else {
                        // An exception was already thrown by this "try" block when reading the
                        // response data above, so log that a second exception occurred rather than
                        // rethrowing this exception
                        Log.e(LOG_TAG, getHttpApiCallErrorMessage("Failed to close input stream " +
                                "of HTTP URL connection for HTTP API call while another exception " +
                                "was propagating", httpUrlConn), exceptionFromClosingInputStream);
                    }
                }
            }
        }

        return responseData;
    }

    /**
     * Reads error response data from the specified {@link HttpURLConnection}.
     *
     * @param httpUrlConn the {@link HttpURLConnection} to read the error response data from.
     * @return the error response data of the HTTP API call.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     */
    public static byte[] readResponseErrorData(HttpURLConnection httpUrlConn)
            throws IOException {

        byte[] responseErrorData;

        InputStream inputStream = null;
        boolean successfullyReadFromInputStream = false;
        try {
            // If getErrorStream() returns null because there is no error body, readAllBytes throws
            // a NullPointerException that leaves this method unwrapped, and nothing is closed.
            // checkForResponseError catches it as a plain Exception.
            inputStream = httpUrlConn.getErrorStream();

            try {
                responseErrorData = readAllBytes(inputStream);
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to read response data from " +
                        "error stream of HTTP URL connection for HTTP API call", httpUrlConn), e);
            }

            successfullyReadFromInputStream = true;
        } finally {
            if (inputStream != null) {
                Throwable exceptionFromClosingInputStream = null;
                try {
                    inputStream.close();
                } catch (Exception e) {
                    exceptionFromClosingInputStream = e;
                }
                if (exceptionFromClosingInputStream != null) {
                    if (successfullyReadFromInputStream) {
                        if (exceptionFromClosingInputStream instanceof IOException) {
                            // Add additional debug information to exception before re-throwing
                            throw new IOException(getHttpApiCallErrorMessage("Failed to close " +
                                    "error stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingInputStream);
                        } else {
                            // Throw an unchecked exception from the caught exception as
                            // we successfully read the response data above but don't want to
                            // restrict callers of this method unnecessarily by needing to catch
                            // this case if this case occurs
                            throw new RuntimeException(getHttpApiCallErrorMessage("Failed to close " +
                                    "error stream of HTTP URL connection for HTTP API call",
                                    httpUrlConn), exceptionFromClosingInputStream);
                        }
                    } else {
                        // An exception was already thrown by this "try" block when reading the
                        // response data above, so log that a second exception occurred rather than
                        // rethrowing this exception
                        Log.e(LOG_TAG, getHttpApiCallErrorMessage("Failed to close error stream " +
                                "of HTTP URL connection for HTTP API call while another exception " +
                                "was propagating", httpUrlConn), exceptionFromClosingInputStream);
                    }
                }
            }
        }

        return responseErrorData;
    }

    /**
     * Checks the HTTP response code of the specified HTTP URL connection to see if it indicates
     * an error occurred during the HTTP API call.  If it does, an HttpErrorException is thrown.
     *
     * @param httpUrlConn the {@link HttpURLConnection} to check for responses errors.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     * @throws HttpErrorException if the server we send HTTP API call to fails to process the
     * request due to an error on its side (e.g. due to a HTTP 500 Internal Server Error), a
     * condition that occurs when the server returns an HTTP response with a non-success status
     * code.
     */
    public static void checkForResponseError(HttpURLConnection httpUrlConn) throws IOException,
            HttpErrorException {

        // Read the HTTP response code of the server returned from the URL connection
        // attempt, and if the HTTP response code is not an HTTP success response code,
        // throw an exception, as the server indicated that it failed to
        // successfully process our HTTP API call.
        int reponseCode;
        try {
            // getResponseCode() also sends the request if it was not sent yet and waits for the
            // response, so this is where a slow server blocks.
            reponseCode = httpUrlConn.getResponseCode();
        } catch (IOException e) {
            // Add additional debug information to exception before rethrowing
            throw new IOException(getHttpApiCallErrorMessage(
                    "Failed to get response code of HTTP API call", httpUrlConn), e);
        }
        // Only 200 counts as success. Any other code, including other 2xx codes such as 201 or
        // 204, ends in an HttpErrorException.
        if (reponseCode != HttpURLConnection.HTTP_OK) {
            // Had an error, so throw a HttpErrorException with a HTTP
            // response code and an optional response error string and
            // optional exception that occurred

            Throwable exceptionThrownWhenReadingErrorData = null;
            byte[] responseErrorDataBytes = null;
            // Any failure while reading the error body, checked or unchecked, is kept as the cause
            // instead of being thrown. That way the response code still reaches the caller as an
            // HttpErrorException.
            try {
                responseErrorDataBytes = readResponseErrorData(httpUrlConn);
            } catch (Exception e) {
                exceptionThrownWhenReadingErrorData = e;
            }

            String serverResponseError = null;
            // The catch below is needed because the charset-name String constructor declares
            // UnsupportedEncodingException, which is an IOException.
            if (exceptionThrownWhenReadingErrorData == null) {
                // Received actual error data from the server, so try to parse this data
                // to get the server response error string and include the server
                // response error string and the exception that occurred in the exception
                // we throw to help with debugging the cause.

                try {
                    // Assume the server returns the response error string encoded with UTF-8
                    serverResponseError = new String(responseErrorDataBytes, "UTF-8");
                } catch (IOException e) {
                    // Failed to parse the error data, so keep track of the new exception,
                    // but keep going to generate and throw a HttpErrorException.
                    exceptionThrownWhenReadingErrorData = e;
                }
            }

            // The placeholder means the exception always has a non-null body, and the real reason
            // is found in getCause().
            if (serverResponseError == null) {
                // Either we failed to read the response error data from the server or
                // failed to parse the error data.
                serverResponseError = "[Failed to read error response data from server.  See the " +
                        "exception that caused this one for more details.]";
            }

            // The message carries the URL and method, and getMessage() adds the code and body on
            // top of that.
            throw new HttpErrorException(reponseCode, serverResponseError, getHttpApiCallErrorMessage(
                    String.format("Received non-success HTTP response code %s while making HTTP API call",
                            reponseCode), httpUrlConn), exceptionThrownWhenReadingErrorData);
        }
    }

    /**
     * The private constructor method to prevent class instantiation.
     */
    private HttpApiCallUtils() {

    }

    /**
     * Returns an error message for an HTTP API call.  This error message includes the URL of the
     * HTTP API call to make it easier to debug errors that occur with that URL.
     *
     * @param message the base error message.
     * @param httpUrlConn the HttpURLConnection for the HTTP API call.
     * @return the error message with the HTTP API call URL included.
     */
    public static String getHttpApiCallErrorMessage(String message, HttpURLConnection httpUrlConn) {
        // Reads the URL and method from the connection, so this works whether or not the
        // connection has connected.
        return getHttpApiCallErrorMessage(message, httpUrlConn.getURL(),
                httpUrlConn.getRequestMethod());
    }

    /**
     * Returns an error message for an HTTP API call.  This error message includes the URL of the
     * HTTP API call to make it easier to debug errors that occur with that URL.
     *
     * @param message the base error message.
     * @param httpApiCallUrl the HTTP API call URL.
     * @param httpApiCallHttpMethod the HTTP method of the HTTP API call.
     * @return the error message with the HTTP API call URL included.
     */
    public static String getHttpApiCallErrorMessage(String message, URL httpApiCallUrl,
                                              String httpApiCallHttpMethod) {
        // Example: message "Failed", a URL and "GET" give: Failed (HTTP API call URL = "<url>",
        // HTTP API call HTTP method = "GET"). A null method prints as null.
        return String.format("%s (HTTP API call URL = \"%s\", HTTP API call HTTP method = \"%s\")",
                message, httpApiCallUrl, httpApiCallHttpMethod);
    }

    /**
     * Reads all bytes from the input stream and returns them.
     *
     * @param inputStream the input stream to read the bytes from.
     * @return the bytes read from the input stream.
     * @throws IOException if an I/O error occurs to read bytes from the input stream.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        // available() is only an estimate, used as the starting capacity. The buffer grows as
        // needed, and a null stream throws NullPointerException here.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(inputStream.available());

        // Example: a 2500-byte body arrives in reads of up to 1024 bytes, such as 1024, 1024 and
        // 452, followed by -1.
        byte[] readBuffer = new byte[1024];

        int numBytesRead;
        // read() returns -1 only at end of stream. A 0-byte read writes nothing and the loop
        // continues.
        while ((numBytesRead = inputStream.read(readBuffer)) >= 0) {
            outputStream.write(readBuffer, 0, numBytesRead);
        }

        return outputStream.toByteArray();
    }

    /**
     * Sends a single HTTP POST request to the specified {@link URL} with the specified request
     * data and returns the response data.
     *
     * @param url the {@link URL} to send the HTTP POST request to.
     * @param requestData the request data to send to the server via the HTTP POST request.
     * @param contentType the MIME type of the request data.
     * @return the HTTP response data from the HTTP POST request.
     * @throws IOException if an I/O error occurred during the HTTP API call.
     * @throws HttpErrorException if the server we send HTTP API call to fails to process the
     * request due to an error on its side (e.g. due to a HTTP 500 Internal Server Error), a
     * condition that occurs when the server returns an HTTP response with a non-success status
     * code.
     */
    private static byte[] sendHttpPostRequestInternal(URL url, byte[] requestData, String contentType)
            throws IOException, HttpErrorException {
        byte[] responseData;

        HttpURLConnection httpUrlConn = null;
        try {
            httpUrlConn = (HttpURLConnection) url.openConnection();
            httpUrlConn.setRequestMethod("POST");

            // Send the request body with a fixed "Content-Length" of the request data size
            httpUrlConn.setDoOutput(true);
            // The streaming mode and the request properties must be set before connect(). A null
            // requestData throws NullPointerException here, and exactly requestData.length bytes
            // must be written.
            httpUrlConn.setFixedLengthStreamingMode(requestData.length);

            if (contentType != null) {
                // Without a content type, HttpURLConnection chooses its own default for a POST
                // body.
                httpUrlConn.setRequestProperty("content-type", contentType);
            }

            // Don't keep the TCP connection alive so that a new connection is used for each
            // HTTP API call
            httpUrlConn.setRequestProperty("Connection", "close");

            try {
                httpUrlConn.connect();
            } catch (IOException e) {
                // Add additional debug information to exception before rethrowing
                throw new IOException(getHttpApiCallErrorMessage("Failed to connect to remote " +
                        "server for HTTP API call", httpUrlConn), e);
            }

            // The body is written after connect() and before the response code is read, because
            // getResponseCode() finishes the request and after that the output stream can no
            // longer be written.
            writeRequestData(httpUrlConn, requestData);

            checkForResponseError(httpUrlConn);

            responseData = readResponseData(httpUrlConn);
        } finally {
            if (httpUrlConn != null) {
                httpUrlConn.disconnect();
            }
        }

        return responseData;
    }
}
