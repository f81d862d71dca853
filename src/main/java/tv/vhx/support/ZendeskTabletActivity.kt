package tv.vhx.support

/** The help centre and contact form on tablets. */
class ZendeskTabletActivity : ZendeskActivity()
