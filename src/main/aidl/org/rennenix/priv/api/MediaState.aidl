package org.rennenix.priv.api;

parcelable MediaState;
