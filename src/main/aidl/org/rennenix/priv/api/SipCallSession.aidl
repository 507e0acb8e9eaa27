package org.rennenix.priv.api;

parcelable SipCallSession;
