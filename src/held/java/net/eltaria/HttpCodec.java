/*
 * Declares a codec for one HTTP exchange: writing an outgoing request and finishing it, reading
 * the incoming response, opening request and response body streams, reading a reported content
 * length, and cancelling or checking completion.
 */
package net.eltaria;

import http.IncomingResponse;
import http.OutgoingRequest;
import http.Request;

import java.io.IOException;

import stream.ByteSource;
import stream.FeatureSource;

public interface HttpCodec {

    void finishRequest();

    boolean isComplete();

    void writeRequest(OutgoingRequest request) throws IOException;

    void cancel();

    ByteSource openResponseBody(Request response);

    FeatureSource createRequestBody();

    long reportedContentLength(Request response);

    CallController getCallController();

    IncomingResponse readResponse() throws IOException;
}
