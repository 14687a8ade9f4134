/*
 * The page's side of the fenmero-api:// bridge.
 *
 * The page signals native code by loading fenmero-api://bridge/init (the handshake) and
 * fenmero-api://bridge/enqueue (commands are waiting) in a hidden frame. Native code answers by
 * calling the native* functions below: it pulls each command with nativeDeque and settles it with
 * nativeResolve or nativeReject; API events arrive through nativeCallback, and the app's own events
 * (device ready, hooks, battery, keyboard, online/offline) are fired on document.
 *
 *   fenmero.exec(className, methodName, args[, instanceId]) -> Promise of the result
 *   fenmero.on(instanceId, callbackName, listener)            API events (instanceId defaults to className)
 */
(function (window, document) {
    'use strict';

    var PROTOCOL_VERSION = 2;
    var INTERFACE_VERSION = 2002;

    var sessionId = 'web-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2);
    var webViewInstanceId = 'webview-' + sessionId;
    var ready = false;
    var queue = [];
    var pending = {};
    var listeners = {};
    var nextTransactionId = 1;

    function signal(path, query) {
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = 'fenmero-api://bridge/' + path + '?session_id=' + encodeURIComponent(sessionId) + (query || '');
        document.documentElement.appendChild(frame);
        setTimeout(function () { frame.parentNode.removeChild(frame); }, 0);
    }

    function fire(name, detail) {
        var event = document.createEvent('CustomEvent');
        event.initCustomEvent(name, false, false, detail);
        document.dispatchEvent(event);
    }

    function settle(reply, outcome, value) {
        var transaction = pending[reply.transactionId];
        if (reply.sessionId !== sessionId || !transaction) {
            return;
        }
        delete pending[reply.transactionId];
        transaction[outcome](value);
    }

    window.fenmero = {
        exec: function (className, methodName, args, instanceId) {
            return new Promise(function (resolve, reject) {
                var transactionId = String(nextTransactionId++);
                pending[transactionId] = { resolve: resolve, reject: reject };
                queue.push({
                    transactionId: transactionId,
                    className: className,
                    methodName: methodName,
                    instanceId: instanceId || className,
                    args: args || {}
                });
                if (ready && queue.length === 1) {
                    signal('enqueue');
                }
            });
        },
        on: function (instanceId, callbackName, listener) {
            var key = instanceId + '/' + callbackName;
            (listeners[key] = listeners[key] || []).push(listener);
        }
    };

    window.nativeOnReady = function (args) {
        window.fenmero.device = args.device;
        window.fenmero.contents = args.contents;
        var reply = { sessionId: sessionId, webViewInstanceId: webViewInstanceId };
        // With interface 2002 and later native code takes its own session id for this page.
        sessionId = args.nativeSessionId;
        return reply;
    };

    window.nativeFireDeviceReadyEvent = function () {
        ready = true;
        fire('deviceready');
        if (queue.length > 0) {
            signal('enqueue');
        }
    };

    window.nativeDeque = function (args) {
        var command = args.sessionId === sessionId ? queue.shift() : null;
        if (!command) {
            return null;
        }
        command.sessionId = sessionId;
        command.remainApis = queue.length;
        return JSON.stringify(command);
    };

    window.nativeResolve = function (reply) {
        settle(reply, 'resolve', reply.result);
    };

    window.nativeReject = function (reply) {
        settle(reply, 'reject', reply.error);
    };

    window.nativeCallback = function (event) {
        if (event.sessionId !== sessionId) {
            return;
        }
        (listeners[event.instanceId + '/' + event.callbackName] || []).forEach(function (listener) {
            listener(event.args);
        });
    };

    // Hooks: background, foreground, pause, resume, PORTRAIT, LANDSCAPE, backbutton, menubutton, ...
    window.nativeFireHookEvent = function (name) {
        fire(name);
    };

    window.nativeFireHTMLEvent = function (name) {
        fire(name);
    };

    window.nativeFireBatteryEvent = function (name, level, isPlugged) {
        fire(name, { level: level, isPlugged: isPlugged });
    };

    window.nativeFireKeyboardShownEvent = function () {
        fire('keyboardshown');
    };

    window.nativeFireKeyboardHiddenEvent = function () {
        fire('keyboardhidden');
    };

    window.nativeFirePushTokenReceivedEvent = function (token) {
        fire('pushtokenreceived', { token: token });
    };

    signal('init', '&protocol=' + PROTOCOL_VERSION + '&interface=' + INTERFACE_VERSION);
})(window, document);
