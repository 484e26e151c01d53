/*
 * Holds one FAQ question and its answer text as mutable strings.
 */
package com.welvirel.am.api

data class Answer(var question: String, var answer: String)
