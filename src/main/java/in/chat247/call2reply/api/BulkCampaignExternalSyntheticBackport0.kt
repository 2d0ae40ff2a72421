package `in`.chat247.call2reply.api
