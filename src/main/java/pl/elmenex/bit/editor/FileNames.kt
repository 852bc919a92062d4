/*
 * Accepts a file name only when it is non-null and ends with "rhythm".
 */
package pl.elmenex.bit.editor

fun RhythmEditorPresenter.validateFileName(name: String?) = name?.endsWith("rhythm") == true
