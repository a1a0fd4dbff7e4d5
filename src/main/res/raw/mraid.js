// MRAID 2.0 bridge served to every ad that loads a URL ending in mraid.js.
// Calls from the ad go to MRAIDController as tapfortap://mraid/... navigations; the controller
// answers by setting the underscored members below and calling the _send*Event functions.
(function () {
  if (window.mraid) {
    return;
  }

  var listeners = {};
  var resizeProperties = {};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};

  function command(name, argument) {
    window.location = 'tapfortap://mraid/' + name + (argument === undefined ? '' : '/' + argument);
  }

  function json(value) {
    return encodeURIComponent(JSON.stringify(value));
  }

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      list[i].apply(window, args);
    }
  }

  var mraid = {
    _state: 'loading',
    _placementType: 'inline',
    _isViewable: false,
    _currentX: 0, _currentY: 0, _currentWidth: 0, _currentHeight: 0,
    _defaultWidth: 0, _defaultHeight: 0,
    _screensizeWidth: 0, _screensizeHeight: 0,
    _expandProperties: {width: 0, height: 0, useCustomClose: false, isModal: true},
    _supports_tel: true,
    _supports_sms: true,
    _supports_calendar: true,

    _setState: function (state) {
      mraid._state = state;
      fire('stateChange', [state]);
    },
    _sendReadyEvent: function () {
      fire('ready', []);
    },
    _sendSizeChangeEvent: function (width, height) {
      fire('sizeChange', [width, height]);
    },
    _sendErrorEvent: function (action, message) {
      fire('error', [message, action]);
    },

    getVersion: function () { return '2.0'; },
    getState: function () { return mraid._state; },
    getPlacementType: function () { return mraid._placementType; },
    isViewable: function () { return mraid._isViewable; },

    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      for (var i = list.length - 1; i >= 0; i--) {
        if (listener === undefined || list[i] === listener) {
          list.splice(i, 1);
        }
      }
    },

    expand: function (url) {
      if (url) {
        command('expand/WithURL', url);
      } else {
        command('expand/WithoutURL');
      }
    },
    getExpandProperties: function () { return mraid._expandProperties; },
    setExpandProperties: function (properties) {
      for (var key in properties) {
        mraid._expandProperties[key] = properties[key];
      }
      if (properties.useCustomClose !== undefined) {
        mraid.useCustomClose(properties.useCustomClose);
      }
    },

    resize: function (properties) {
      command('resize', json(properties || resizeProperties));
    },
    getResizeProperties: function () { return resizeProperties; },
    setResizeProperties: function (properties) { resizeProperties = properties; },

    close: function () { command('close'); },
    open: function (url) { command('open', url); },
    useCustomClose: function (custom) { command('useCustomClose', custom ? 'true' : 'false'); },

    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (properties) {
      orientationProperties = properties;
      command('setOrientationProperties', json(properties));
    },

    playVideo: function (url) { command('playVideo', url); },
    storePicture: function (url) { command('storePicture', url); },
    createCalendarEvent: function (event) {
      var params = [];
      for (var key in event) {
        if (key === 'recurrence') {
          for (var rule in event.recurrence) {
            params.push('recurrence.' + rule + '=' + JSON.stringify(event.recurrence[rule]).replace(/"/g, ''));
          }
        } else {
          params.push(key + '=' + event[key]);
        }
      }
      command('createCalendarEvent', params.join('&'));
    },

    supports: function (feature) {
      switch (feature) {
        case 'tel': return mraid._supports_tel;
        case 'sms': return mraid._supports_sms;
        case 'calendar': return mraid._supports_calendar;
        case 'storePicture': return true;
        default: return false;
      }
    },

    getScreenSize: function () {
      return {width: mraid._screensizeWidth, height: mraid._screensizeHeight};
    },
    getMaxSize: function () {
      return {width: mraid._screensizeWidth, height: mraid._screensizeHeight};
    },
    getDefaultPosition: function () {
      return {x: mraid._currentX, y: mraid._currentY, width: mraid._defaultWidth, height: mraid._defaultHeight};
    },
    getCurrentPosition: function () {
      return {x: mraid._currentX, y: mraid._currentY, width: mraid._currentWidth, height: mraid._currentHeight};
    }
  };

  window.mraid = mraid;

  if (window.signaller) {
    window.signaller.scriptLoaded();
  }
})();
