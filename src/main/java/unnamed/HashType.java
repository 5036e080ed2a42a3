/*
 * Names the hash functions, SHA1 to SHA512, that AesHmacParameters can carry.
 */
package unnamed;

public enum HashType {
    SHA1, SHA224, SHA256, SHA384, SHA512
}
