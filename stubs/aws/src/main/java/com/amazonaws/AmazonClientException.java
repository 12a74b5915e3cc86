// Stand-in for the AWS SDK's client exception: the S3 stand-in throws it when an object can't be read or written.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
