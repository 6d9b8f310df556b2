// The page side of WebViewJavascriptBridge.java: window.WebViewJavascriptBridge for the page's scripts.
;(function() {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var handlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;
    var defaultHandler = null;

    function send(message) {
        window._WebViewJavascriptBridge._handleMessageFromJs(JSON.stringify(message));
    }

    window.WebViewJavascriptBridge = {
        init: function(handler) {
            defaultHandler = handler;
        },
        registerHandler: function(handlerName, handler) {
            handlers[handlerName] = handler;
        },
        callHandler: function(handlerName, data, responseCallback) {
            var message = { handlerName: handlerName, data: data };
            if (responseCallback) {
                var callbackId = 'js_cb_' + (uniqueId++);
                responseCallbacks[callbackId] = responseCallback;
                message.callbackId = callbackId;
            }
            send(message);
        },
        _handleMessageFromJava: function(json) {
            var message = JSON.parse(json);
            if (message.responseId) {
                var callback = responseCallbacks[message.responseId];
                delete responseCallbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                }
                return;
            }
            var handler = handlers[message.handlerName] || defaultHandler;
            var respond = function(data) {
                if (message.callbackId) {
                    send({ responseId: message.callbackId, responseData: data });
                }
            };
            if (handler) {
                handler(message.data, respond);
            }
        }
    };
    document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();
