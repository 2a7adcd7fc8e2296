package com.branovio.seodang

/**
 * Answer-state codes; the two values must stay distinct.
 */
const val QUIZ_CORRECT_ANSWER = 0
const val QUIZ_INCORRECT_ANSWER = 1
