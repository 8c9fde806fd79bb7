// Stand-in for the Facebook SDK (sign-in and analytics service): a Graph answer; with an error, the
// request's callback gets no data.
package com.facebook;

public class GraphResponse {
}
