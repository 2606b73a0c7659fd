/*
 * Exception with a fixed message for an SMB stream handle that has expired.
 */
package com.sydetor.app

import java.io.IOException

class SmbStreamExpired : IOException("SMB stream handle expired")
