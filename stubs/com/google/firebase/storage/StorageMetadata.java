// Stand-in for Firebase Storage's StorageMetadata: the result of getMetadata() on a stored file.
package com.google.firebase.storage;

public class StorageMetadata {
    StorageMetadata() {}
}
