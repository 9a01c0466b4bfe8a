/*
 * Enumerates three placements: LEFT, RIGHT, or NONE for no side.
 */
package com.brilevio.simplefiles.ui

enum class RailSide { LEFT, RIGHT, NONE }
