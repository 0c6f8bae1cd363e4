// Injected after each page load (JsInjector): %init% is {"token":..,"list":[{"name","methods","callbacks"}]}.
// AssetReader joins the lines without newlines and drops whole-line comments: every statement ends with ';'.
(function (init) {
    function makeMethod(objName, method, callback) {
        return function () {
            var parameters = {};
            for (var i = 0; i < arguments.length; i++) {
                parameters[String(i)] = arguments[i];
            }
            var message = {
                type: "call",
                obj: objName,
                method: method,
                time: new Date().getTime(),
                token: init.token,
                parameters: parameters,
                callback: callback || ""
            };
            var answer = JSON.parse(window.androidProxy.communicate(JSON.stringify(message)) || "{}");
            if (answer.state === "error") {
                throw new Error(answer.message);
            }
            return answer.value;
        };
    }
    for (var n = 0; n < init.list.length; n++) {
        var item = init.list[n];
        var obj = window[item.name] || {};
        for (var m = 0; m < item.methods.length; m++) {
            var method = item.methods[m];
            obj[method] = makeMethod(item.name, method, item.callbacks[method]);
        }
        window[item.name] = obj;
    }
})(%init%);
