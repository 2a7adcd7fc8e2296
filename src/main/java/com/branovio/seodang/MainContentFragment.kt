package com.branovio.seodang

/**
 * 컨텐츠 종류.
 */
const val FEED_MAIN_TYPE_TOP = 0
const val FEED_MAIN_TYPE_TAG = 1
const val FEED_MAIN_TYPE_QUIZ = 2
const val FEED_MAIN_TYPE_ITEM = 3
/**
 * Set apart from the consecutive content kinds 0 to 3.
 */
const val FEED_MAIN_TYPE_SPACE = 999
