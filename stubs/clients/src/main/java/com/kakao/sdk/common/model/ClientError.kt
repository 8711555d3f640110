// Stand-in for the Kakao SDK's ClientError (see KakaoSdk): an error found on the device, before or
// without a server's answer.
package com.kakao.sdk.common.model

enum class ClientErrorCause { Cancelled, IllegalArgument, IllegalState, TokenNotFound, Unknown }

class ClientError(val reason: ClientErrorCause, val msg: String = reason.name) : RuntimeException(msg)
