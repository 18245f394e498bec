package com.lorbenex.abtractclass.fragment;

/**
 * Constants shared by the fragment hosts and their fragments.
 */
public interface IDBFragmentConstants {
}
