// Runs one call of Java on the page's object (JsObjectHolder): %code% sets returnValue, %id% names the call.
// The answer goes back as {"type":"return","id","value"}.
(function () {
    var returnValue = null;
    try {
        %code%
    } catch (e) {
        console.error(e);
    }
    window.androidProxy.communicate(JSON.stringify({
        type: "return",
        id: %id%,
        value: returnValue === undefined ? null : returnValue
    }));
})();
