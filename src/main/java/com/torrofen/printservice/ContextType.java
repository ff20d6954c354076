/*
 * Selects which printer context a job uses, by kind of content.
 */
package com.torrofen.printservice;

/** What a job prints, each with its own printer context (paper and options): documents, files or images. */
public enum ContextType {
    DEFAULT, FILES, IMAGES
}
