package util;

import model.SingleLiveEvent;

/** A one-off event (model.SingleLiveEvent): each value set is delivered once. */
public class LiveEvent extends SingleLiveEvent<Object> {
}
